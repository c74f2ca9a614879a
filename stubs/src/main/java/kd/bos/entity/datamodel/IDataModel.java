// Stand-in for the host platform's type: the data behind an open form; stubs.host.DataModel plays it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void setEntryRowTop(String entryKey, int[] rows);

    void setEntryRowBottom(String entryKey, int[] rows);

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();
}
