// The stand-in's driver: what tests and the example call to play the host's part.
package stubs.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.mvc.report.ReportView;

public final class Host {
    private Host() {
    }

    /** Empties the store and logs out. */
    public static void reset() {
        Store.reset();
        DB.reset();
        RequestContext.set(null);
    }

    public static void login(long userId) {
        login(userId, 0L);
    }

    /** Logs the user in to an org. */
    public static void login(long userId, long orgId) {
        RequestContext.set(new RequestContext(userId, orgId));
    }

    /** Grants the user a permission item on an entity of an application, on each org. */
    public static void grant(long userId, String appNumber, String entity, String permItem, Object... orgIds) {
        String appId = AppMetadataCache.getAppInfo(appNumber).getId();
        for (Object orgId : orgIds) {
            add("perm_grant", "user", userId, "app", appId, "entity", entity, "permitem", permItem, "org", orgId);
        }
    }

    /**
     * Saves a record from name/value pairs (a pk for base data) and returns it with its id. An entry is given
     * as an Object[][]: one name/value array a row.
     */
    public static DynamicObject add(String entity, Object... namesAndValues) {
        DynamicObject obj = new DynamicObject(Metadata.type(entity));
        fill(obj, namesAndValues);
        Store.save(obj);
        return obj;
    }

    private static void fill(DynamicObject obj, Object[] namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            DynamicProperty property = obj.getDataEntityType().getProperty(name);
            if ("entry".equals(property.getKind())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object[] row : (Object[][]) namesAndValues[i + 1]) {
                    fill(rows.addNew(), row);
                }
            } else {
                obj.set(name, property.convert(namesAndValues[i + 1]));
            }
        }
    }

    /** Opens a new form. */
    public static FormView open(String formId) {
        return show(formId, new DynamicObject(Metadata.type(formId)), "new");
    }

    /**
     * Opens a form (a list for a ListShowParameter, a stored bill for a BillShowParameter with a pk) with its show
     * parameter, from a parent form (or none), with the page cache its opener gave it (keys and values).
     */
    public static FormView open(FormShowParameter parameter, FormView parent, String... pageCache) {
        FormView view;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            view = ListView.listMeta(list).getBooleanValue("tree") ? new TreeListView(list, parent) : new ListView(list, parent);
        } else if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            view = new FormView(parameter, parent, Store.loadSingle(parameter.getFormId(), ((BillShowParameter) parameter).getPkId()));
            adopt(parent, view);
            view.open("load", pageCache);
            return view;
        } else {
            view = new FormView(parameter, parent, new DynamicObject(Metadata.type(parameter.getFormId())));
        }
        adopt(parent, view);
        view.open("new", pageCache);
        return view;
    }

    /** Imports rows (name/value pairs) into new bills of the form; returns null for a row saved, else its message. */
    public static List<String> importRows(String formId, Object[]... rows) {
        List<String> messages = new ArrayList<>();
        for (Object[] row : rows) {
            FormShowParameter parameter = new BillShowParameter();
            parameter.setFormId(formId);
            messages.add(new FormView(parameter, null, new DynamicObject(Metadata.type(formId))).importRow(row));
        }
        return messages;
    }

    /** Imports the rows into the entity through the plug-ins of its import template, with the options the user chose. */
    public static Imports.Result importData(String entity, String template, Map<String, Object> option, JSONObject... rows) {
        try {
            return Imports.run(entity, template, option, rows);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the stored records with a print template; returns "key=text" of each element output. */
    public static List<String> print(String templateId, Object... pks) {
        return Printing.print(templateId, pks);
    }

    /** Pushes the stored records through a conversion rule; returns the target bills, opened. */
    public static List<FormView> convert(String ruleId, Object... sourcePks) {
        return Conversions.convert(ruleId, sourcePks);
    }

    /** Runs SQL on the stand-in's database (to store rows of the platform's tables). */
    public static void sql(String sql, Object... params) {
        DB.execute(new DBRoute("sys"), sql, params);
    }

    /** Opens the list of an entity (formId "bos_list", or "bos_listf7" for its picker). */
    public static ListView list(String formId, String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(entity);
        return (ListView) open(parameter, null);
    }

    private static void adopt(FormView parent, FormView child) {
        if (parent != null) {
            parent.adopt(child);
        }
    }

    /** Opens a stored record in its form. */
    public static FormView load(String formId, Object pk) {
        return show(formId, Store.loadSingle(formId, pk), "load");
    }

    /** Opens a new record copied from a stored one. */
    public static FormView copy(String formId, Object pk) {
        DynamicObject copy = Store.loadSingle(formId, pk);
        copy.set("id", 0L);
        for (DynamicProperty property : copy.getDataEntityType().getProperties()) {
            if ("entry".equals(property.getKind())) {
                copy.getDynamicObjectCollection(property.getName()).forEach(row -> row.set("id", 0L));
            }
        }
        return show(formId, copy, "copy");
    }

    private static FormView show(String formId, DynamicObject data, String mode) {
        FormShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(Metadata.form(formId).getString("caption"));
        FormView view = Metadata.form(formId).containsKey("report") ? new ReportView(parameter, data) : new FormView(parameter, null, data);
        view.open(mode);
        return view;
    }
}
