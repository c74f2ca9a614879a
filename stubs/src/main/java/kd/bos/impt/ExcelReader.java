// Stand-in for the host platform's type: reads the first sheet of an .xlsx file (through POI) row by row.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader {
    /** Gives the handler each row that has a cell with text: the cells' texts as shown, by column. */
    public void read(InputStream in, SheetHandler handler) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                Map<Integer, String> data = new LinkedHashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell).trim();
                    if (!text.isEmpty()) {
                        data.put(cell.getColumnIndex(), text);
                    }
                }
                if (!data.isEmpty()) {
                    handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
                }
            }
        }
    }
}
