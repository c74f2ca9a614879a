// Stand-in for the host platform's type: one changed value of a property change, with its entry row.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;
    private final DynamicObject dataEntity;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    /** The changed object: the entry row, or the record for a header field. */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getNewValue() {
        return newValue;
    }
}
