// The stand-in's open form: runs its plug-ins in the host's order and keeps what it showed.
// click, itemClick, edit, operate, f7 and answer play a user's action; each ends by sending the view's pending
// actions to the screen.
package stubs.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.form.control.OperationColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.list.BillList;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    protected final JSONObject meta;
    private final FormShowParameter parameter;
    private final Map<String, FormView> children = new HashMap<>();
    private final FormView parent;
    private final DataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> pending = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Set<String> hidden = new HashSet<>();
    private final Set<String> disabled = new HashSet<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private ConfirmCallBackListener confirm;
    private MessageBoxOptions confirmOptions;
    private Object returnData;
    private final List<FormOperate> operated = new ArrayList<>();
    private boolean closed;

    FormView(FormShowParameter parameter, FormView parent, DynamicObject data) {
        this(parameter, parent, data, Metadata.form(parameter.getFormId()), null);
    }

    /** A view of the form's metadata, with the plug-ins named (null: the form's own). */
    protected FormView(FormShowParameter parameter, FormView parent, DynamicObject data, JSONObject meta, JSONArray pluginNames) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new DataModel(this, data);
        JSONArray names = pluginNames != null ? pluginNames : meta.getJSONArray("plugins");
        for (Object name : names == null ? new ArrayList<>() : names) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName((String) name).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Before the data is bound: what a kind of form does then. */
    protected void beforeBind() {
    }

    /**
     * The host's order: setView, initialize, registerListener, then the data (afterCreateNewData / afterLoadData /
     * afterCopyData), afterBindData. A new form's main org ("mainorg" in the metadata) is the login org.
     */
    void open(String mode, String... pageCacheKeysAndValues) {
        for (int i = 0; i < pageCacheKeysAndValues.length; i += 2) {
            pageCache.put(pageCacheKeysAndValues[i], pageCacheKeysAndValues[i + 1]);
        }
        if (parameter.getStatus() == null) {
            parameter.setStatus("load".equals(mode) ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        }
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.setView(this));
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        if ("new".equals(mode) && meta.containsKey("mainorg") && RequestContext.get().getOrgId() != 0L) {
            model.beginInit();
            model.setValue(meta.getString("mainorg"), RequestContext.get().getOrgId());
            model.endInit();
        }
        if ("new".equals(mode)) {
            createDefaults();
        }
        loadData(mode, e);
        beforeBind();
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        flush();
    }

    /** A new bill gets its designed field values ("defaults") and its entries the rows their metadata names ("rows"). */
    private void createDefaults() {
        JSONObject defaults = meta.getJSONObject("defaults");
        for (String field : defaults == null ? new HashSet<String>() : defaults.keySet()) {
            model.beginInit();
            model.setValue(field, defaults.get(field));
            model.endInit();
        }
        JSONObject entries = meta.getJSONObject("entries");
        for (String entry : entries == null ? new HashSet<String>() : entries.keySet()) {
            for (int i = 0; i < entries.getJSONObject(entry).getIntValue("rows"); i++) {
                model.createNewEntryRow(entry);
            }
        }
        model.setDataChanged(false);
    }

    /** Data new, loaded or copied gets its event; data a conversion pushed gets none. */
    protected void loadData(String mode, EventObject e) {
        for (AbstractFormPlugin p : plugins) {
            if ("push".equals(mode)) {
                return;
            } else if ("new".equals(mode)) {
                p.afterCreateNewData(e);
            } else if ("load".equals(mode)) {
                p.afterLoadData(e);
            } else if (p instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) p).afterCopyData(e);
            }
        }
    }

    void propertyChanged(PropertyChangedArgs args) {
        plugins.forEach(p -> p.propertyChanged(args));
    }

    void afterAddRow(AfterAddRowEventArgs args) {
        plugins.forEach(p -> p.afterAddRow(args));
    }

    /** The user clicks the control. */
    public void click(String key) {
        shownAsError(() -> ((Control) getControl(key)).click());
    }

    /** The user clicks an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        shownAsError(() -> ((Toolbar) getControl(toolbarKey)).itemClick(itemKey));
    }

    /** The user enters a value in a header field, or in an entry field of the given row. */
    public void edit(String key, Object value, int... row) {
        Control field = getControl(key);
        BeforeFieldPostBackEvent before = new BeforeFieldPostBackEvent(field == null ? this : field, value);
        plugins.forEach(p -> p.beforeFieldPostBack(before));
        if (before.isCancel()) {
            flush();
            return;
        }
        shownAsError(() -> {
            if (row.length == 0) {
                model.setValue(key, value);
            } else {
                model.setEntryCurrentRowIndex(model.entryOf(key), row[0]);
                model.setValue(key, value, row[0]);
            }
        });
    }

    /** The client polls the progress bar; a business error it raises is shown as an error. */
    public void tick(String progressBarKey) {
        shownAsError(() -> ((ProgressBar) getControl(progressBarKey)).tick());
        flush();
    }

    /** Runs a user's action; a business error it raises is shown as an error, as the host does. */
    private void shownAsError(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
        flush();
    }

    /** The user runs an operation. */
    public OperationResult operate(String key) {
        OperationResult result = invokeOperation(key);
        flush();
        return result;
    }

    /**
     * beforeDoOperation (a cancel stops it), the operation ("save" stores the data, "refresh" and "close" do what
     * they say; any other succeeds and does nothing more), afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String key) {
        FormOperate operate = new FormOperate(key);
        operated.add(operate);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        try {
            plugins.forEach(p -> p.beforeDoOperation(before));
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return new OperationResult(false);
        }
        if (before.isCancel()) {
            return new OperationResult(false);
        }
        OperationResult result = Operations.run(key, this);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** The operations run, in order, with the options the plug-ins gave them. */
    public List<FormOperate> operated() {
        return operated;
    }

    /**
     * Imports a row into a new bill of this form. A String on a base-data field is a number: the records of that
     * number are the candidates the plug-ins may narrow in queryImportBasedata, and the first one left is set. Then
     * the plug-ins hear afterImportData and the bill is saved. Returns null, or the message that rejected the row.
     */
    String importRow(Object[] namesAndValues) {
        plugins.forEach(p -> p.setView(this));
        Map<String, Object> source = new HashMap<>();
        Map<BasedataItem, List<Object>> candidates = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            Object value = namesAndValues[i + 1];
            String ref = model.property(name).getRefEntity();
            if (ref != null && value instanceof String) {
                Map<String, Object> number = new HashMap<>();
                number.put("number", value);
                source.put(name, number);
                List<Object> ids = new ArrayList<>();
                Store.load(ref, new QFilter[]{new QFilter("number", "=", value)}).forEach(found -> ids.add(found.getPkValue()));
                candidates.put(new BasedataItem(name, (String) value), ids);
            } else {
                source.put(name, value);
            }
        }
        try {
            QueryImportBasedataEventArgs query = new QueryImportBasedataEventArgs(new RowMapper(source), candidates);
            plugins.forEach(p -> p.queryImportBasedata(query));
            model.beginInit();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                if (!(source.get(namesAndValues[i]) instanceof Map)) {
                    model.setValue((String) namesAndValues[i], namesAndValues[i + 1]);
                }
            }
            for (Map.Entry<BasedataItem, List<Object>> found : candidates.entrySet()) {
                model.setValue(found.getKey().getFieldKey(), found.getValue().isEmpty() ? null : found.getValue().get(0));
            }
            model.endInit();
            ImportDataEventArgs e = new ImportDataEventArgs(this);
            plugins.forEach(p -> p.afterImportData(e));
        } catch (KDBizException e) {
            return e.getMessage();
        }
        Store.save(model.getDataEntity());
        return null;
    }

    /** Reads the data again: the stand-in notes it on the screen. */
    public void refresh() {
        pending.add("refresh");
    }

    /** Opens the picker of a base-data field (of the given entry row) and returns the records it lists. */
    public List<DynamicObject> f7(String key, int row) {
        String entry = model.entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        int shownBefore = shownForms.size();
        ((BasedataEdit) getControl(key)).click();
        flush();
        return shownForms.size() == shownBefore ? new ArrayList<>()
                : ((ListView) Host.open(shownForms.get(shownForms.size() - 1), this)).rows();
    }

    /** The user answers the confirm shown last: OK or Yes ("Yes"), else Cancel or No. */
    public void answer(boolean ok) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        MessageBoxResult result = ok ? MessageBoxResult.Yes : confirmOptions == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        flush();
    }

    /** What reached the screen: "error:", "tip:", "success:", "message:", "confirm:" and "update:", "refresh", in order. */
    public List<String> shown() {
        return shown;
    }

    /** The forms this one showed, in order. */
    public List<FormShowParameter> shownForms() {
        return shownForms;
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    public boolean isEnabled(String key) {
        return !disabled.contains(key);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    protected void flush() {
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

    /**
     * Controls are typed by the metadata: "controls" names them (a type, or {"type", "items"}: a tab's pages, a grid's
     * operation columns), fields give their edit control.
     */
    protected Control createControl(String key) {
        JSONObject designed = meta.getJSONObject("controls");
        if (designed != null && designed.containsKey(key)) {
            Object spec = designed.get(key);
            JSONArray items = spec instanceof JSONObject ? ((JSONObject) spec).getJSONArray("items") : new JSONArray();
            switch (spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : (String) spec) {
                case "Label":
                    return new Label(key);
                case "Toolbar":
                    return new Toolbar(key);
                case "Tab":
                    Tab tab = new Tab(key);
                    items.forEach(page -> tab.getItems().add(new Control((String) page)));
                    return tab;
                case "EntryGrid":
                    EntryGrid grid = new EntryGrid(key);
                    DynamicProperty entry = model.getDataEntityType().getProperty(key);
                    for (DynamicProperty field : entry == null ? new ArrayList<DynamicProperty>() : entry.getItemType().getProperties()) {
                        if (!"id".equals(field.getName()) && !"seq".equals(field.getName())) {
                            grid.getItems().add(new Control(field.getName()));
                        }
                    }
                    items.forEach(column -> grid.getItems().add(new OperationColumn((String) column)));
                    return grid;
                case "AttachmentPanel":
                    return new AttachmentPanel(key);
                case "ReportList":
                    return new ReportList(key, (ReportView) this);
                case "ProgressBar":
                    return new ProgressBar(key);
                case "BillList":
                    return new BillList(key, this);
                case "FilterContainer":
                    return new FilterContainer(key);
                case "Image":
                    return new Image(key);
                case "Search":
                    return new Search(key);
                case "Button":
                    return new Button(key);
                case "TreeView":
                    return new TreeView(key);
                case "FilterGrid":
                    return new FilterGrid(key);
                default:
                    return new Control(key);
            }
        }
        DynamicProperty property = model.property(key);
        if (property == null) {
            return null;
        }
        switch (property.getKind()) {
            case "basedata":
            case "mulbasedata":
                return new BasedataEdit(key, this, property.getRefEntity());
            case "combo":
                return new ComboEdit(key);
            default:
                return new FieldEdit(key);
        }
    }

    /** The id of this open page: its show parameter's. */
    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    /** This form, or a form it showed (opened the first time it is asked for). */
    @Override
    public FormView getView(String pageId) {
        if (pageId.equals(getPageId())) {
            return this;
        }
        for (FormShowParameter shownForm : shownForms) {
            if (pageId.equals(shownForm.getPageId()) && !children.containsKey(pageId)) {
                Host.open(shownForm, this);
            }
        }
        return children.get(pageId);
    }

    /** A form this one showed is open. */
    void adopt(FormView child) {
        children.put(child.getPageId(), child);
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
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    pageCache.remove(key);
                } else {
                    pageCache.put(key, value);
                }
            }
        };
    }

    @Override
    public void showErrorNotification(String message) {
        pending.add("error:" + message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration is ignored in this stub, while the host keeps the tip up for that long.
        showTipNotification(message);
    }

    @Override
    public void showTipNotification(String message) {
        pending.add("tip:" + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        pending.add("success:" + message);
    }

    @Override
    public void showSuccessNotification(String message, int milliseconds) {
        // The milliseconds are ignored in this stub, while the host shows the message for that
        // long.
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        pending.add("message:" + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener);
    }

    /** Records the question (and its detail text, after a line break); answer plays the user's reply. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        pending.add("confirm:" + message + (detail == null ? "" : "\n" + detail));
        confirm = listener;
        confirmOptions = options;
    }

    @Override
    public void download(String url) {
        // This stub only records the URL on the screen list, while the host has the client
        // download it.
        pending.add("download:" + url);
    }

    /** The client proxy: a control's method called on the client (the search box's condition). */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Every type gets this client proxy in this stub, while the host returns the service of
        // the class asked for.
        return (T) (IClientViewProxy) (key, methodName, args) -> {
            if ("setSearchCondition".equals(methodName)) {
                ((Search) getControl(key)).setSearchCondition((Map<?, ?>) args[0]);
            }
        };
    }

    @Override
    public void showForm(FormShowParameter formParameter) {
        shownForms.add(formParameter);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (enable) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            setEnable(enable, key + "#" + row);
        }
    }

    /** Whether the field of that entry row is editable. */
    public boolean isEnabled(String key, int row) {
        return !disabled.contains(key + "#" + row);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; a form shown with a close callback calls its opener back with what it returned. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null) {
            parent.shownAsError(() -> {
                if (callBack != null) {
                    ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
                }
            });
        }
    }

    @Override
    public void updateView(String key) {
        pending.add("update:" + key);
    }

    @Override
    public void updateView(String key, int row) {
        pending.add("update:" + key + "#" + row);
    }

    @Override
    public void sendFormAction(IFormView view) {
        ((FormView) view).flush();
    }
}
