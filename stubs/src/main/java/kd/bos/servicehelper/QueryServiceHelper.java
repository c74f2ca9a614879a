// Stand-in for the host platform's type: flat queries on the stand-in's store, one column a selected path.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stubs.host.Store;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.load(entityName, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.query(entityName, selectFields, filters, null));
        return rows;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.query(entityName, selectFields, filters, orderBys));
        return rows;
    }

    /**
     * The algoKey is ignored in this stub, and in queryDataSet too, so the rows depend only on the
     * entity, fields, filters and order; the host uses the key to name the query's data set.
     */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.query(entityName, selectFields, filters, orderBys));
        return rows;
    }

    /** The pks (Longs) of the records that pass the filters, in that order, the first top of them (top < 1: all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<DynamicObject> found = Store.load(entityName, filters);
        Store.order(found, orderBys);
        List<Object> pks = new ArrayList<>();
        for (DynamicObject record : found.subList(0, top > 0 ? Math.min(top, found.size()) : found.size())) {
            pks.add(record.getLong("id"));
        }
        return pks;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(Store.query(entityName, selectFields, filters, orderBys));
    }
}
