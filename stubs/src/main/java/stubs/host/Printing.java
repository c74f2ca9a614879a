// The stand-in's print runner. A template is designed metadata: {"entity", "plugins", "elements": [{"key", "field",
// "entry"}]}. The plug-ins get every bill and its rows (customPrintDataEntities), then each bill's elements are output
// in order (an entry's elements once per row) and each one passes afterOutputElement; the printed texts are returned.
package stubs.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.IPrintScriptable;
import kd.bos.entity.plugin.PrintDataHelper;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;

final class Printing {
    private Printing() {
    }

    /** "key=text" of every element output, in order. */
    static List<String> print(String templateId, Object... pks) {
        JSONObject template = Metadata.form(templateId);
        List<AbstractPrintServicePlugin> plugins = new ArrayList<>();
        for (Object name : template.getJSONArray("plugins")) {
            try {
                plugins.add((AbstractPrintServicePlugin) Class.forName((String) name).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        List<DynamicObject> bills = new ArrayList<>();
        List<DynamicObject> data = new ArrayList<>();
        JSONArray elements = template.getJSONArray("elements");
        for (Object pk : pks) {
            DynamicObject bill = Store.loadSingle(template.getString("entity"), pk);
            bills.add(bill);
            data.add(bill);
            for (int i = 0; i < elements.size(); i++) {
                String entry = elements.getJSONObject(i).getString("entry");
                if (entry != null && !data.containsAll(bill.getDynamicObjectCollection(entry))) {
                    data.addAll(bill.getDynamicObjectCollection(entry));
                }
            }
        }
        CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(data);
        plugins.forEach(p -> p.customPrintDataEntities(args));
        List<String> printed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (int i = 0; i < elements.size(); i++) {
                JSONObject element = elements.getJSONObject(i);
                String entry = element.getString("entry");
                List<DynamicObject> rows = entry == null ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(entry);
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> current = new HashMap<>();
                    if (entry != null) {
                        current.put(entry, row);
                    }
                    String field = element.getString("field");
                    Output output = new Output(field == null ? null : text(row.get(field)));
                    OutputElementArgs e = new OutputElementArgs(element.getString("key"), output, new PrintDataHelper(bill, current));
                    plugins.forEach(p -> p.afterOutputElement(e));
                    printed.add(element.getString("key") + "=" + (output.getValue() == null ? "" : output.getValue()));
                }
            }
        }
        return printed;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? "" : value.toString();
    }

    private static final class Output implements IPrintScriptable {
        private Object value;

        Output(Object value) {
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public void setValue(Object value) {
            this.value = value;
        }
    }
}
