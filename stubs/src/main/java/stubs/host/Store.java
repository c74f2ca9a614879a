// The stand-in's in-memory store: records by entity, base data kept by pk and resolved on load, filters evaluated here.
package stubs.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** How many levels of base data a loaded object resolves; deeper references carry their pk only. */
    private static final int DEPTH = 3;
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000);

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
    }

    /** Gives new ids to the object and its entry rows, numbers the rows, and keeps a copy. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(obj.getLong("id"), copy(obj, -1));
    }

    /** Copies of the records that pass every filter (null: all records), base data resolved. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject obj = copy(stored, DEPTH);
            if (filters == null || Arrays.stream(filters).allMatch(f -> matches(obj, f))) {
                result.add(obj);
            }
        }
        return result;
    }

    public static synchronized DynamicObject loadSingle(String entity, Object pk) {
        DynamicObject stored = table(entity).get(Long.valueOf(pk.toString()));
        return stored == null ? null : copy(stored, DEPTH);
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", IDS.incrementAndGet());
        }
        for (DynamicProperty property : obj.getDataEntityType().getProperties()) {
            if ("entry".equals(property.getKind())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    assignIds(rows.get(i));
                    rows.get(i).set("seq", i + 1);
                }
            }
        }
    }

    /** depth < 0 keeps base data as pks (for storing); otherwise base data is loaded, depth levels deep. */
    private static DynamicObject copy(DynamicObject source, int depth) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (DynamicProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if ("entry".equals(property.getKind())) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add(copy(row, depth));
                }
            } else if ("basedata".equals(property.getKind()) && value != null) {
                target.set(name, reference(property.getRefEntity(), value, depth));
            } else {
                target.set(name, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
        }
        return target;
    }

    private static Object reference(String entity, Object value, int depth) {
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (depth < 0) {
            return pk;
        }
        if (depth == 0) {
            DynamicObject ref = new DynamicObject(Metadata.type(entity));
            ref.set("id", pk);
            return ref;
        }
        DynamicObject stored = table(entity).get((Long) pk);
        return stored == null ? null : copy(stored, depth - 1);
    }

    /** True when a value on the filter's path passes it; a path through an entry passes when any row does. */
    private static boolean matches(DynamicObject obj, QFilter filter) {
        List<Object> values = new ArrayList<>();
        collect(obj, filter.getProperty().trim().split("\\."), 0, values);
        Object expected = filter.getValue();
        String cp = filter.getCP().trim().toLowerCase();
        return values.stream().anyMatch(v -> test(v, cp, expected));
    }

    private static void collect(Object current, String[] path, int index, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, out);
            }
        } else if (current instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) current;
            if (index == path.length) {
                out.add(obj.getPkValue());
            } else {
                collect(obj.get(path[index]), path, index + 1, out);
            }
        } else {
            out.add(index == path.length ? current : null);
        }
    }

    private static boolean test(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return same(actual, expected);
            case "!=":
            case "<>":
                return !same(actual, expected);
            case "in":
                return items(expected).stream().anyMatch(x -> same(actual, x));
            case "not in":
                return items(expected).stream().noneMatch(x -> same(actual, x));
            case ">":
                return actual != null && compare(actual, expected) > 0;
            case ">=":
                return actual != null && compare(actual, expected) >= 0;
            case "<":
                return actual != null && compare(actual, expected) < 0;
            case "<=":
                return actual != null && compare(actual, expected) <= 0;
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        return value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        return compare(actual, expected) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        Object x = expected instanceof DynamicObject ? ((DynamicObject) expected).getPkValue() : expected;
        if (actual instanceof Number && x instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(x.toString()));
        }
        if (actual instanceof Comparable && actual.getClass() == x.getClass()) {
            return ((Comparable) actual).compareTo(x);
        }
        return String.valueOf(actual).compareTo(String.valueOf(x));
    }
}
