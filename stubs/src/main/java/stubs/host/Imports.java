// The stand-in's import runner: the rows of an import file go to the plug-ins of the import template the user chose
// ("import": {template: [plug-in classes]} in the entity's metadata) as the host gives them: each row to the IImportPlugins, the rows they pass in batches to the
// BatchImportPlugin (the platform's own when the entity names none), which saves them.
package stubs.host;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;

public final class Imports {
    private Imports() {
    }

    /** What an import did: the saved records' pks, the messages by row (from 1), the rows that failed, the batch sizes. */
    public static final class Result {
        public final List<Object> saved = new ArrayList<>();
        public final Map<Integer, List<String>> logs = new TreeMap<>();
        public final Set<Integer> failed = new HashSet<>();
        public final List<Integer> batches = new ArrayList<>();
    }

    static Result run(String entity, String template, Map<String, Object> option, JSONObject... rows)
            throws ReflectiveOperationException {
        Result result = new Result();
        List<Object> plugins = new ArrayList<>();
        JSONArray classes = Metadata.form(entity).getJSONObject("import").getJSONArray(template);
        for (int i = 0; i < classes.size(); i++) {
            plugins.add(Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance());
        }
        List<ImportBillData> passed = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean ok = true;
            for (Object plugin : plugins) {
                if (ok && plugin instanceof IImportPlugin) {
                    ok = ((IImportPlugin) plugin).beforeImportData(rows[i], option, logs);
                }
            }
            for (ImportLogger.ImportLog log : logs) {
                result.logs.computeIfAbsent(i + 1, r -> new ArrayList<>()).add(log.getMessage());
            }
            if (ok) {
                passed.add(new ImportBillData(i + 1, rows[i]));
            } else {
                result.failed.add(i + 1);
            }
        }
        BatchImportPlugin batch = (BatchImportPlugin) plugins.stream().filter(p -> p instanceof BatchImportPlugin)
                .findFirst().orElse(new BatchImportPlugin());
        ImportLogger logger = new ImportLogger(result.logs, result.failed);
        result.saved.addAll(batch.importRows(new ImportContext(entity, option), passed, logger, result.batches));
        return result;
    }

    /**
     * Saves a row: a new record, or on an override ("override"/"overridenew") the one record the "KeyFields" find,
     * its header fields set and the imported entry rows added. Returns its pk.
     */
    public static Object save(String entity, JSONObject data, Map<String, Object> option) {
        Object type = option.get("importtype");
        DynamicObject record = null;
        if ("override".equals(type) || "overridenew".equals(type)) {
            List<QFilter> filters = new ArrayList<>();
            for (String key : ((String) option.get("KeyFields")).split(",")) {
                Object value = data.get(key.trim());
                filters.add(new QFilter(key.trim(), "=", value instanceof JSONObject
                        ? resolve(Metadata.type(entity).getProperty(key.trim()).getRefEntity(), (JSONObject) value) : value));
            }
            List<DynamicObject> found = Store.load(entity, filters.toArray(new QFilter[0]));
            record = found.size() == 1 ? found.get(0) : null;
        }
        if (record == null) {
            record = new DynamicObject(Metadata.type(entity));
        }
        fill(record, data);
        Store.save(record);
        return record.getPkValue();
    }

    private static void fill(DynamicObject target, JSONObject data) {
        for (String key : data.keySet()) {
            DynamicProperty property = target.getDataEntityType().getProperty(key);
            Object value = data.get(key);
            if (property == null || "id".equals(key)) {
                continue;
            }
            if ("entry".equals(property.getKind())) {
                for (Object row : (JSONArray) value) {
                    fill(target.getDynamicObjectCollection(key).addNew(), (JSONObject) row);
                }
            } else if (value instanceof JSONObject) {
                target.set(key, resolve(property.getRefEntity(), (JSONObject) value));
            } else if ("date".equals(property.getKind()) && value instanceof String) {
                target.set(key, date((String) value));
            } else if (!"mulbasedata".equals(property.getKind())) {
                target.set(key, property.convert(value));
            }
        }
    }

    /** The pk of the base data the value names by its "importprop" (else number, name or id); null if none. */
    private static Object resolve(String entity, JSONObject value) {
        String prop = value.getString("importprop");
        for (String key : new String[]{"number", "name", "id"}) {
            prop = prop == null && value.containsKey(key) ? key : prop;
        }
        List<DynamicObject> found = prop == null ? new ArrayList<>()
                : Store.load(entity, new QFilter[]{new QFilter(prop, "=", value.get(prop))});
        return found.isEmpty() ? null : found.get(0).getPkValue();
    }

    private static Object date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
