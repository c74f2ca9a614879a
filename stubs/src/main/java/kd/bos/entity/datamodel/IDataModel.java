// Stand-in for the host platform's type: the data behind an open form; stubs.host.DataModel plays it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** Sets a field of a sub-entry row under that row of its parent entry. */
    void setValue(String key, Object value, int row, int parentRow);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    /** Adds count new rows after the row (at the start of an empty entry); their indexes. */
    int[] appendEntryRow(String entryKey, int row, int count);

    void updateEntryCache(DynamicObjectCollection rows);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rows);

    void setEntryRowTop(String entryKey, int[] rows);

    void setEntryRowBottom(String entryKey, int[] rows);

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void beginInit();

    void endInit();
}
