// Stand-in for the host platform's type: the entry operations of a data model.
package kd.bos.entity.datamodel;

public interface IEntryOperate {
    int createNewEntryRow(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
