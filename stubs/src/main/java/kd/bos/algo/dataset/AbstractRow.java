// Stand-in for the host platform's type: a row a DataSet gives, which can be kept apart from it.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class AbstractRow extends Row {
    public AbstractRow(DynamicObject values) {
        super(values);
    }

    /** A copy of the row that no longer depends on its DataSet. */
    public AbstractRow persist() {
        return new AbstractRow(copy());
    }
}
