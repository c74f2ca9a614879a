// Stand-in for the host platform's type: one row of a DataSet, values by column name.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public String getString(String column) {
        return values.getString(column);
    }
}
