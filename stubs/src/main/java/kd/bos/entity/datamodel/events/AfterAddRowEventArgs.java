// Stand-in for the host platform's type: a row was added to an entry (the source is the form's data model).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {
    private final String entryKey;
    private final int rowIndex;

    public AfterAddRowEventArgs(Object source, String entryKey, int rowIndex) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public EntryProp getEntryProp() {
        return (EntryProp) ((IDataModel) getSource()).getProperty(entryKey);
    }

    /** The rows added. */
    public RowDataEntity[] getRowDataEntities() {
        return new RowDataEntity[]{new RowDataEntity(rowIndex, ((IDataModel) getSource()).getEntryRowEntity(entryKey, rowIndex))};
    }
}
