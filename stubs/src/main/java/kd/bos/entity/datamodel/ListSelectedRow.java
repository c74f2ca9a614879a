// Stand-in for the host platform's type: a row selected in a list, by its pk.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }
}
