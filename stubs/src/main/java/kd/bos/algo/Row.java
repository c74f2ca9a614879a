// Stand-in for the host platform's type: one row of a DataSet, values by column name.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    protected Row(DynamicObject values) {
        this.values = values;
    }

    /** A copy of the row's values. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(values.getDataEntityType());
        values.getDataEntityType().getProperties().forEach(p -> copy.set(p.getName(), values.get(p.getName())));
        return copy;
    }

    public long getLong(String column) {
        return values.getLong(column);
    }

    public Object get(String column) {
        return values.get(column);
    }

    public String getString(String column) {
        return values.getString(column);
    }
}
