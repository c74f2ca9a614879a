// Stand-in for the host platform's type: gathers rows into a cached DataSet.
package kd.bos.algo.dataset.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public class CachedDataSetBuilder {
    private final RowMeta rowMeta;
    private final List<DynamicObject> rows = new ArrayList<>();

    public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
        this.rowMeta = rowMeta;
    }

    public void append(Row row) {
        rows.add(row.copy());
    }

    public CachedDataSet build() {
        return new CachedDataSet(rows, rowMeta);
    }
}
