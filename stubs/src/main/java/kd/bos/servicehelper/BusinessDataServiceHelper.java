// Stand-in for the host platform's type: loads nested objects (copies, base data resolved) from the stand-in's store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import stubs.host.Metadata;
import stubs.host.Store;

public class BusinessDataServiceHelper {
    /** Loads the objects with the selected properties only, as the host's partial objects. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.load(entityName, selectProperties, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(type.getName(), new QFilter[]{new QFilter("id", "in", pks)}).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.loadSingle(type.getName(), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.loadSingle(entityName, pk);
    }

    /** The first records in that order (top; 0 or less: all). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = Store.load(entityName, selectProperties, filters);
        Store.order(found, orderBy);
        return (top > 0 && found.size() > top ? found.subList(0, top) : found).toArray(new DynamicObject[0]);
    }

    /** The record with only the selected properties; null when there is none (or no pk). */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        if (pk == null || "".equals(pk.toString())) {
            return null;
        }
        // The pk is parsed with Long.valueOf in this stub, so a pk that is not a number throws
        // NumberFormatException, whereas the host also loads entities whose primary keys are
        // strings.
        return loadSingle(entityName, selectProperties, new QFilter[]{new QFilter("id", "=", Long.valueOf(pk.toString()))});
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Store.load(entityName, selectProperties, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Store.load(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return pk == null ? null : Store.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    /** The records of these pks, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject record = Store.loadSingle(entityName, pk);
            if (record != null) {
                records.put(pk, record);
            }
        }
        return records;
    }

    /** The records that pass the filters, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        Store.load(entityName, filters).forEach(record -> records.put(record.getPkValue(), record));
        return records;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.type(entityName));
    }
}
