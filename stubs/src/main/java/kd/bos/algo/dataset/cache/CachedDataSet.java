// Stand-in for the host platform's type: a DataSet's rows kept under a cache id.
package kd.bos.algo.dataset.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public class CachedDataSet {
    private static final Map<String, CachedDataSet> CACHE = new HashMap<>();
    private final String cacheId = UUID.randomUUID().toString();
    private final List<DynamicObject> rows;
    private final RowMeta rowMeta;

    public CachedDataSet(List<DynamicObject> rows, RowMeta rowMeta) {
        this.rows = new ArrayList<>(rows);
        this.rowMeta = rowMeta;
        synchronized (CACHE) {
            CACHE.put(cacheId, this);
        }
    }

    public static CachedDataSet get(String cacheId) {
        synchronized (CACHE) {
            return CACHE.get(cacheId);
        }
    }

    public String getCacheId() {
        return cacheId;
    }

    /** The rows again, as a DataSet read from the start. */
    public DataSet toDataSet(Algo algo, boolean closeOnFinish) {
        return new DataSet(new ArrayList<>(rows), rowMeta);
    }
}
