// The stand-in's conversion (push) runner. A rule is designed metadata: {"source", "target", "group": "bill"|"row",
// "entry" (the source's entry read row by row, default "entry"), "plugins", "fields": {target field: source field,
// or "=constant"}}; a target "entry.x" names a field of the target's entry "entry".
// One plug-in instance each: afterBuildQueryParemeter (source field → column alias), the source rows are read
// (a row per source entry row), afterGetSourceData, a target per source bill (or row) is made (afterCreateTarget),
// mapped, its entry rows numbered 1..n (afterFieldMapping), afterConvert. A KDBizException ends the run. The targets
// open as new bills.
package stubs.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.orm.query.QFilter;

final class Conversions {
    private Conversions() {
    }

    static List<FormView> convert(String ruleId, Object... sourcePks) {
        JSONObject rule = Metadata.form(ruleId);
        String source = rule.getString("source");
        String target = rule.getString("target");
        JSONObject fields = rule.getJSONObject("fields");
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object name : rule.getJSONArray("plugins")) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName((String) name).newInstance();
                plugin.setContext(new ConvertRuleElement(ruleId), Metadata.type(source), Metadata.type(target), OperateOption.create());
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Map<String, String> aliases = new LinkedHashMap<>();
        aliases.put("id", "id");
        String sourceEntry = rule.containsKey("entry") ? rule.getString("entry") : "entry";
        boolean byEntry = "row".equals(rule.getString("group"));
        for (String field : fields.keySet()) {
            String from = fields.getString(field);
            if (!from.startsWith("=")) {
                byEntry |= from.startsWith(sourceEntry + ".");
                aliases.put(from, from.replace('.', '_'));
            }
        }
        if (byEntry) {
            aliases.put(sourceEntry + ".id", sourceEntry + "_id");
        }
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs(aliases);
        plugins.forEach(p -> p.afterBuildQueryParemeter(query));
        StringBuilder select = new StringBuilder();
        aliases.forEach((field, alias) -> select.append(select.length() == 0 ? "" : ",").append(field).append(' ').append(alias));
        List<DynamicObject> rows = Store.query(source, select.toString(), new QFilter[]{new QFilter("id", "in", sourcePks)}, null);
        Map<String, DynamicProperty> properties = new LinkedHashMap<>();
        if (!rows.isEmpty()) {
            aliases.forEach((field, alias) -> properties.put(field, rows.get(0).getDataEntityType().getProperty(alias)));
        }
        AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(rows, properties);
        plugins.forEach(p -> p.afterGetSourceData(got));

        Map<Object, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Object key = "row".equals(rule.getString("group")) ? row : row.get("id");
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        for (List<DynamicObject> group : groups.values()) {
            ExtendedDataEntity extended = new ExtendedDataEntity(new DynamicObject(Metadata.type(target)));
            extended.setValue("ConvertSource", group);
            targets.add(extended);
        }
        AfterCreateTargetEventArgs created = new AfterCreateTargetEventArgs(targets, properties);
        plugins.forEach(p -> p.afterCreateTarget(created));
        for (ExtendedDataEntity extended : targets.FindByEntityKey(target)) {
            DynamicObject bill = extended.getDataEntity();
            @SuppressWarnings("unchecked")
            List<DynamicObject> group = (List<DynamicObject>) extended.getValue("ConvertSource");
            for (int i = 0; i < group.size(); i++) {
                DynamicObject targetRow = null;
                for (String field : fields.keySet()) {
                    String from = fields.getString(field);
                    Object value = from.startsWith("=") ? from.substring(1) : group.get(i).get(aliases.get(from));
                    // This stub fills only the target entry keyed "entry", taking the field name
                    // after that six-character prefix, whereas a host conversion rule can map
                    // fields into any entry of the target.
                    if (field.startsWith("entry.")) {
                        if (targetRow == null) {
                            targetRow = bill.getDynamicObjectCollection("entry").addNew();
                            targetRow.set("seq", i + 1);
                        }
                        set(targetRow, field.substring(6), value);
                    } else if (i == 0 && !(value == null && bill.get(field) != null)) {
                        set(bill, field, value);
                    }
                }
            }
        }
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(targets, properties);
        plugins.forEach(p -> p.afterFieldMapping(mapped));
        AfterConvertEventArgs converted = new AfterConvertEventArgs(targets, properties);
        plugins.forEach(p -> p.afterConvert(converted));
        List<FormView> views = new ArrayList<>();
        for (ExtendedDataEntity extended : targets.FindByEntityKey(target)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(target);
            FormView view = new FormView(parameter, null, extended.getDataEntity());
            view.open("push");
            views.add(view);
        }
        return views;
    }

    private static void set(DynamicObject obj, String field, Object value) {
        obj.set(field, obj.getDataEntityType().getProperty(field).convert(value));
    }
}
