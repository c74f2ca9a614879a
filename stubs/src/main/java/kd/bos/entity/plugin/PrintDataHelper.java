// Stand-in for the host platform's type: the data an element is printed from: the bill and its current rows.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PrintDataHelper {
    private final DynamicObject bill;
    private final Map<String, DynamicObject> currentRows;

    public PrintDataHelper(DynamicObject bill, Map<String, DynamicObject> currentRows) {
        this.bill = bill;
        this.currentRows = currentRows;
    }

    /** A field of the entry's current row (of the bill for a null entry). */
    public Object getValue(String entryKey, String fieldKey) {
        DynamicObject row = entryKey == null ? bill : currentRows.get(entryKey);
        return row == null ? null : row.get(fieldKey);
    }
}
