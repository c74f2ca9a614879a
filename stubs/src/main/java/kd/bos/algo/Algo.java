// Stand-in for the host platform's type: builds DataSets and reads cached ones.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.dataset.cache.CachedDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** A DataSet of the rows, each an array of values in the columns' order. */
    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        DynamicObjectType type = rowMeta.rowType();
        List<DynamicObject> objects = new ArrayList<>();
        String[] names = rowMeta.getFieldNames();
        for (Object[] values : rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                row.set(names[i], values[i]);
            }
            objects.add(row);
        }
        return new DataSet(objects, rowMeta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }
}
