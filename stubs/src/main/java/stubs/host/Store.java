// The stand-in's in-memory store: records by entity, base data kept by pk and resolved on load, filters evaluated here.
package stubs.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** How many levels of base data a loaded object resolves; deeper references carry their pk only. */
    private static final int DEPTH = 3;
    private static final Pattern TERM = Pattern.compile("([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<)\\s*(null|\\?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONSTANT = Pattern.compile("\\s*(\\d+)\\s*(=|!=|<>)\\s*(\\d+)\\s*");
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000000000L);

    private Store() {
    }

    /** A new id, as the host gives new records and rows. */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void reset() {
        TABLES.clear();
    }

    /** Gives new ids to the object and its entry rows, numbers the rows, and keeps a copy. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy(obj, -1));
    }

    /** A copy of every record, to put back with restore (a transaction rolled back). */
    static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((entity, records) -> copy.put(entity, new HashMap<>(records)));
        return copy;
    }

    static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    /** Removes the records that pass every filter. */
    public static synchronized void delete(String entity, QFilter[] filters) {
        for (DynamicObject obj : load(entity, filters)) {
            table(entity).remove(key(obj.getPkValue()));
        }
    }

    /** Copies of the records that pass every filter (null: all records), base data resolved. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject obj = copy(stored, DEPTH);
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || matches(obj, f))) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * As load, with only the selected properties (and the id): another reads as null, an entry not named
     * (nor any of its fields) is empty.
     */
    public static synchronized List<DynamicObject> load(String entity, String select, QFilter[] filters) {
        List<DynamicObject> result = load(entity, filters);
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            return result;
        }
        List<String> heads = new ArrayList<>();
        for (String column : select.split(",")) {
            heads.add(column.trim().split("[\\s.]")[0].toLowerCase());
        }
        for (DynamicObject obj : result) {
            for (DynamicProperty property : obj.getDataEntityType().getProperties()) {
                if (!"id".equals(property.getName()) && !selected(property, heads)) {
                    if (property.getItemType() == null) {
                        obj.set(property.getName(), null);
                    } else {
                        obj.getDynamicObjectCollection(property.getName()).clear();
                    }
                }
            }
        }
        return result;
    }

    private static boolean selected(DynamicProperty property, List<String> heads) {
        if (heads.contains(property.getName().toLowerCase())) {
            return true;
        }
        return "entry".equals(property.getKind())
                && heads.stream().anyMatch(head -> property.getItemType().getProperty(head) != null);
    }

    public static synchronized DynamicObject loadSingle(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(pk));
        return stored == null ? null : copy(stored, DEPTH);
    }

    /**
     * Flat rows of the records that pass the filters, one column a selected path ("a.b as x", "a.b x" or "a.b"):
     * a base-data value gives its pk, and a path through an entry gives one row per entry row that passes the
     * filters (a record without rows gives one row, its entry columns empty).
     */
    public static synchronized List<DynamicObject> query(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = load(entity, filters);
        DynamicObjectType recordType = Metadata.type(entity);
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        String entry = null;
        for (String column : select.split(",")) {
            String[] parts = column.trim().split("\\s+(?i:as\\s+)?");
            String path = parts[0];
            String alias = parts.length > 1 ? parts[parts.length - 1] : path;
            String[] names = path.split("\\.");
            DynamicProperty head = recordType.getProperty(names[0]);
            if (head == null) {
                entry = entryOf(recordType, names[0]);
                path = entry + "." + path;
            } else if (head.getItemType() != null) {
                entry = head.getName();
            }
            columns.add(new String[]{path, alias});
            rowType.addProperty(new DynamicProperty(alias, kindOf(recordType, path.split("\\.")), null, null));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : objects) {
            List<DynamicObject> holders = new ArrayList<>();
            if (entry == null || obj.getDynamicObjectCollection(entry).isEmpty()) {
                holders.add(null);
            } else {
                for (DynamicObject entryRow : obj.getDynamicObjectCollection(entry)) {
                    DynamicObject single = withOnly(obj, entry, entryRow);
                    if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || matches(single, f))) {
                        holders.add(entryRow);
                    }
                }
            }
            for (DynamicObject entryRow : holders) {
                DynamicObject row = new DynamicObject(rowType);
                for (String[] column : columns) {
                    Object value = entryRow != null && column[0].startsWith(entry + ".")
                            ? entryRow.get(column[0].substring(entry.length() + 1)) : obj.get(column[0]);
                    row.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        order(rows, orderBy);
        return rows;
    }

    /** The object as if its entry held that row alone: a query row passes the filters on its own entry row. */
    private static DynamicObject withOnly(DynamicObject obj, String entry, DynamicObject entryRow) {
        DynamicObject single = new DynamicObject(obj.getDataEntityType());
        for (DynamicProperty property : obj.getDataEntityType().getProperties()) {
            if (!property.getName().equals(entry)) {
                single.set(property.getName(), obj.get(property.getName()));
            }
        }
        single.getDynamicObjectCollection(entry).add(entryRow);
        return single;
    }

    private static String entryOf(DynamicObjectType type, String field) {
        for (DynamicProperty property : type.getProperties()) {
            if ("entry".equals(property.getKind()) && property.getItemType().getProperty(field) != null) {
                return property.getName();
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + field);
    }

    private static String kindOf(DynamicObjectType type, String[] path) {
        DynamicProperty property = null;
        for (String name : path) {
            property = type.getProperty(name);
            if (property == null) {
                throw new IllegalArgumentException(type.getName() + " has no property " + name);
            }
            if (property.getItemType() != null) {
                type = property.getItemType();
            } else if (property.getRefEntity() != null) {
                type = Metadata.type(property.getRefEntity());
            }
        }
        return property.getItemType() != null || "basedata".equals(property.getKind()) ? "long" : property.getKind();
    }

    /** Sorts rows by "a asc, b desc". */
    public static void order(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> compareNullable(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }

    private static int compareNullable(Object a, Object b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b);
    }

    /** The records of every entity that refer to the base-data record, as (entity, id) pairs. */
    public static synchronized List<Object[]> refs(String entity, Object pk) {
        List<Object[]> refs = new ArrayList<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : TABLES.entrySet()) {
            for (DynamicObject stored : table.getValue().values()) {
                if (cites(stored, entity, pk)) {
                    refs.add(new Object[]{table.getKey(), stored.getPkValue()});
                }
            }
        }
        return refs;
    }

    private static boolean cites(DynamicObject obj, String entity, Object pk) {
        for (DynamicProperty property : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(property.getName());
            if (property.getItemType() != null) {
                if (((DynamicObjectCollection) value).stream().anyMatch(row -> cites(row, entity, pk))) {
                    return true;
                }
            } else if (entity.equals(property.getRefEntity()) && value != null && same(((DynamicObject) value).getPkValue(), pk)) {
                return true;
            }
        }
        return false;
    }

    /** The records of an entity; an entity whose metadata names a "view" reads that entity's records. */
    /** A record's key: a number's value, else its text id (an entity with "textid"); null when it has none. */
    private static Object key(Object pk) {
        String text = pk == null ? "" : pk.toString();
        return text.isEmpty() ? null : text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        JSONObject meta = Metadata.find(entity);
        String name = meta != null && meta.containsKey("view") ? meta.getString("view") : entity;
        return TABLES.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject obj) {
        if (key(obj.getPkValue()) == null || Long.valueOf(0L).equals(key(obj.getPkValue()))) {
            obj.set("id", newId());
        }
        for (DynamicProperty property : obj.getDataEntityType().getProperties()) {
            if (property.getItemType() != null) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    assignIds(rows.get(i));
                    if ("entry".equals(property.getKind())) {
                        rows.get(i).set("seq", i + 1);
                    }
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
            if (property.getItemType() != null) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add(copy(row, depth));
                }
            } else if ("basedata".equals(property.getKind()) && value != null) {
                String entity = property.getRefEntity() != null ? property.getRefEntity() : ((DynamicObject) value).getDataEntityType().getName();
                target.set(name, reference(entity, value, depth));
            } else {
                target.set(name, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
        }
        return target;
    }

    private static DynamicObject reference(String entity, Object value, int depth) {
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        DynamicObject stored = table(entity).get(key(pk));
        if (depth <= 0 || stored == null) {
            DynamicObject ref = new DynamicObject(Metadata.type(entity));
            ref.set("id", pk);
            return depth < 0 || stored != null ? ref : null;
        }
        return copy(stored, depth - 1);
    }

    /** True when a value on the filter's path passes it (a path through an entry passes when any row does), then its nests. */
    private static boolean matches(DynamicObject obj, QFilter filter) {
        boolean result;
        if (QFilter.EXPRESSION.equals(filter.getCP())) {
            result = expression(obj, filter.getProperty(), (Object[]) filter.getValue());
        } else if (filter.getProperty().trim().matches("\\d+")) {
            result = test(Integer.valueOf(filter.getProperty().trim()), filter.getCP().trim().toLowerCase(), filter.getValue());
        } else {
            List<Object> values = new ArrayList<>();
            collect(obj, filter.getProperty().trim().split("\\."), 0, values);
            Object expected = filter.getValue();
            String cp = filter.getCP().trim().toLowerCase();
            result = values.stream().anyMatch(v -> test(v, cp, expected));
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            result = nest.isAnd() ? result && matches(obj, nest.getFilter()) : result || matches(obj, nest.getFilter());
        }
        return result;
    }

    /**
     * The expression forms the code writes: a comparison of two numbers, or "(field op ? or field = null ...)" over
     * the record's fields, "?" taking the parameters in order.
     */
    private static boolean expression(DynamicObject obj, String text, Object[] params) {
        Matcher constant = CONSTANT.matcher(text);
        if (constant.matches()) {
            return constant.group(1).equals(constant.group(3)) == "=".equals(constant.group(2));
        }
        String body = text.trim().replaceAll("^\\((.*)\\)$", "$1");
        boolean result = false;
        int param = 0;
        for (String term : body.split("(?i)\\s+or\\s+")) {
            Matcher comparison = TERM.matcher(term.trim());
            if (!comparison.matches()) {
                // Expression text in any other form throws here, while the platform hands QFilter
                // expressions to the database as SQL.
                throw new UnsupportedOperationException("QFilter expression " + text);
            }
            List<Object> values = new ArrayList<>();
            collect(obj, comparison.group(1).split("\\."), 0, values);
            String cp = comparison.group(2);
            Object expected = "null".equalsIgnoreCase(comparison.group(3)) ? null : params[param++];
            result |= values.stream().anyMatch(v -> expected == null ? "=".equals(cp) == (v == null) : test(v, cp, expected));
        }
        return result;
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
            } else if (obj.getDataEntityType().getProperty(path[index]) == null && obj.getDataEntityType().getProperty("fbasedataid") != null) {
                collect(obj.get("fbasedataid"), path, index, out);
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
            case "ftlike":
                return actual != null && expected != null && actual.toString().contains(expected.toString());
            case "like":
                // Only % and _ become wildcards; other characters keep their regex meaning here,
                // while SQL LIKE reads them literally.
                return actual != null && actual.toString().matches(expected.toString().replace("%", ".*").replace("_", "."));
            case "is null":
                return actual == null || "".equals(actual);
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

    /** Numbers by value, booleans as "1"/"0", a base-data record by its pk. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        Object x = expected instanceof DynamicObject ? ((DynamicObject) expected).getPkValue() : expected;
        if (actual instanceof Number && x instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(x.toString()));
        }
        if (actual instanceof Date && x instanceof Date) {
            return Long.compare(((Date) actual).getTime(), ((Date) x).getTime());
        }
        if (actual instanceof Comparable && actual.getClass() == x.getClass()) {
            return ((Comparable) actual).compareTo(x);
        }
        return text(actual).compareTo(text(x));
    }

    private static String text(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
    }
}
