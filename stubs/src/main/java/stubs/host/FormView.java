// The stand-in's open form: runs its plug-ins in the host's order and keeps what it showed.
// click, edit, operate and f7 play a user's action; each ends by sending the view's pending actions to the screen.
package stubs.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    private final JSONObject meta;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> pending = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    FormView(FormShowParameter parameter, FormView parent, DynamicObject data) {
        this.meta = Metadata.form(parameter.getFormId());
        this.parameter = parameter;
        this.parent = parent;
        this.model = new DataModel(this, data);
        for (Object name : meta.getJSONArray("plugins") == null ? new ArrayList<>() : meta.getJSONArray("plugins")) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName((String) name).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The host's order: setView, registerListener, then afterCreateNewData / afterLoadData / afterCopyData, afterBindData. */
    void open(String mode) {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.setView(this));
        plugins.forEach(p -> p.registerListener(e));
        for (AbstractFormPlugin p : plugins) {
            if ("new".equals(mode)) {
                p.afterCreateNewData(e);
            } else if ("load".equals(mode)) {
                p.afterLoadData(e);
            } else if (p instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) p).afterCopyData(e);
            }
        }
        plugins.forEach(p -> p.afterBindData(e));
        flush();
    }

    void propertyChanged(PropertyChangedArgs args) {
        plugins.forEach(p -> p.propertyChanged(args));
    }

    /** The user clicks the control. */
    public void click(String key) {
        ((Control) getControl(key)).click();
        flush();
    }

    /** The user enters a value in a header field, or in an entry field of the given row. */
    public void edit(String key, Object value, int... row) {
        if (row.length == 0) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row[0]);
        }
        flush();
    }

    /** Runs an operation: beforeDoOperation (a cancel stops it), the operation ("save" stores the data), afterDoOperation. */
    public OperationResult operate(String key) {
        FormOperate operate = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult(!before.isCancel());
        if (result.isSuccess()) {
            if ("save".equals(key)) {
                Store.save(model.getDataEntity());
            }
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
            plugins.forEach(p -> p.afterDoOperation(after));
        }
        flush();
        return result;
    }

    /** Opens the picker of a base-data field (of the given entry row) and returns the records it lists. */
    public List<DynamicObject> f7(String key, int row) {
        String entry = model.entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        ListShowParameter list = new ListShowParameter();
        list.setAppId(parameter.getAppId());
        ((BasedataEdit) getControl(key)).openF7(list);
        QFilter filter = list.getListFilterParameter().getFilter();
        flush();
        return Store.load(model.property(key).getRefEntity(), filter == null ? null : new QFilter[]{filter});
    }

    /** What reached the screen: "error:", "tip:" notifications and "update:" refreshes, in order. */
    public List<String> shown() {
        return shown;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    private void flush() {
        shown.addAll(pending);
        pending.clear();
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /** Controls are typed by the metadata: "controls" names them, fields give their edit control. */
    private Control createControl(String key) {
        JSONObject designed = meta.getJSONObject("controls");
        if (designed != null && designed.containsKey(key)) {
            return "Label".equals(designed.getString(key)) ? new Label(key) : new Control(key);
        }
        DynamicProperty property = model.property(key);
        if (property == null) {
            return null;
        }
        switch (property.getKind()) {
            case "basedata":
                return new BasedataEdit(key);
            case "combo":
                return new ComboEdit(key);
            default:
                return new FieldEdit(key);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public void showErrorNotification(String message) {
        pending.add("error:" + message);
    }

    @Override
    public void showTipNotification(String message) {
        pending.add("tip:" + message);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void updateView(String key) {
        pending.add("update:" + key);
    }

    @Override
    public void sendFormAction(IFormView view) {
        ((FormView) view).flush();
    }
}
