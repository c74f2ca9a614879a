// Stand-in for the host platform's type: a row was added to an entry.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterAddRowEventArgs extends EventObject {
    private final String entryKey;
    private final int rowIndex;

    public AfterAddRowEventArgs(Object source, String entryKey, int rowIndex) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndex = rowIndex;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
