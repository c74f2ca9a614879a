// Stand-in for the host platform's type: takes the rows an ExcelReader reads, one at a time.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    public abstract void handleRow(ParsedRow row);

    /** A row of the sheet: its cells' texts by column (from 0) and its row number (from 0). */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
