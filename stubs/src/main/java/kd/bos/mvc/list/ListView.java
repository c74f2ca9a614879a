// Stand-in for the host platform's type, and the stand-in's list runner: a list form over the records of its
// billFormId. Its plug-ins and filter panel come from the designed list form, else from the entity's "list" section:
// {"plugins": [...], "tree": true, "filters": {"common": [{"field", "ref", "default"}], "fast": [{"field"}]}}.
// openRow, search, fastFilter, filterF7, pick and the inherited itemClick, operate play a user's action.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SearchClickEvent;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.orm.query.QFilter;
import stubs.host.FormView;
import stubs.host.Metadata;
import stubs.host.Store;

public class ListView extends FormView {
    private static final String BILL_LIST = "billlistap";
    private final String entity;
    private final FilterContainerInitArgs filterArgs;
    private final Map<String, List<Object>> commonValues = new LinkedHashMap<>();
    private final List<Object> fastValues = new ArrayList<>();
    private final List<IListColumn> columns = new ArrayList<>();

    public ListView(ListShowParameter parameter, FormView parent) {
        this(parameter, parent, listMeta(parameter));
    }

    private ListView(ListShowParameter parameter, FormView parent, JSONObject listMeta) {
        super(parameter, parent, new DynamicObject(Metadata.type(parameter.getBillFormId())), listMeta, listMeta.getJSONArray("plugins"));
        this.entity = parameter.getBillFormId();
        JSONObject filters = listMeta.getJSONObject("filters") == null ? new JSONObject() : listMeta.getJSONObject("filters");
        filterArgs = new FilterContainerInitArgs(columns(filters.getJSONArray("common"), true), columns(filters.getJSONArray("fast"), false));
    }

    /** The designed list form when it names its plug-ins, else the "list" section of the entity. */
    public static JSONObject listMeta(ListShowParameter parameter) {
        JSONObject form = Metadata.find(parameter.getFormId());
        if (form != null && form.containsKey("plugins")) {
            return form;
        }
        JSONObject list = Metadata.form(parameter.getBillFormId()).getJSONObject("list");
        return list == null ? new JSONObject() : list;
    }

    private static List<FilterColumn> columns(JSONArray designed, boolean common) {
        List<FilterColumn> columns = new ArrayList<>();
        for (int i = 0; designed != null && i < designed.size(); i++) {
            JSONObject column = designed.getJSONObject(i);
            FilterColumn filterColumn = common ? new CommonFilterColumn(column.getString("field"), column.getString("ref"))
                    : new FilterColumn(column.getString("field"), column.getString("ref"));
            if (column.containsKey("default")) {
                filterColumn.setDefaultValues(new ArrayList<>(column.getJSONArray("default")));
            }
            columns.add(filterColumn);
        }
        return columns;
    }

    /**
     * The list's plug-ins hear its toolbar (toolbarap); its columns (the list's "columns") are made, the filter panel
     * is set up, then the list's own parts.
     */
    @Override
    protected void loadData(String mode, EventObject e) {
        Toolbar toolbar = getControl("toolbarap");
        listPlugins().forEach(toolbar::addItemClickListener);
        JSONArray designed = meta.getJSONArray("columns");
        for (int i = 0; designed != null && i < designed.size(); i++) {
            ListColumn column = new ListColumn();
            column.setKey(designed.getString(i));
            column.setListFieldKey(designed.getString(i));
            columns.add(column);
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        listPlugins().forEach(p -> p.beforeCreateListColumns(args));
        listPlugins().forEach(p -> p.filterContainerInit(filterArgs));
    }

    /** The list's columns, as made. */
    public List<IListColumn> columns() {
        return columns;
    }

    protected List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> list.add((AbstractListPlugin) p));
        return list;
    }

    @Override
    protected Control createControl(String key) {
        if (BILL_LIST.equals(key)) {
            return new BillList(key, this);
        }
        Control designed = super.createControl(key);
        return designed != null ? designed : new Toolbar(key);
    }

    @Override
    public ListShowParameter getFormShowParameter() {
        return (ListShowParameter) super.getFormShowParameter();
    }

    /**
     * The records the list shows: setFilter of its plug-ins and of the list's listeners, then the list's own filter
     * and the client's (the filter panel's).
     */
    public List<DynamicObject> rows() {
        List<DynamicObject> rows = Store.load(entity, filters().toArray(new QFilter[0]));
        Store.order(rows, getFormShowParameter().getListFilterParameter().getOrderBy());
        return rows;
    }

    /** The rows as the list's data provider reads them, with the list's filters, under the list's page id. */
    public List<DynamicObject> rows(ListDataProvider provider) {
        provider.setEntityType(Metadata.type(entity));
        provider.setQFilters(filters());
        PageRowCacheUtils.setPageId(getPageId());
        try {
            return provider.getData(0, Integer.MAX_VALUE);
        } finally {
            PageRowCacheUtils.setPageId(null);
        }
    }

    private List<QFilter> filters() {
        ListShowParameter parameter = getFormShowParameter();
        BillList billList = getControl(BILL_LIST);
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        SetFilterEvent e = new SetFilterEvent(this, filters);
        listPlugins().forEach(p -> p.setFilter(e));
        for (SetFilterListener listener : billList.getSetFilterListeners()) {
            listener.setFilter(e);
        }
        for (FilterParameter fp : Arrays.asList(parameter.getListFilterParameter(), billList.getFilterParameter(),
                billList.getClientQueryFilterParameter())) {
            if (fp.getFilter() != null) {
                filters.add(fp.getFilter());
            }
        }
        filters.addAll(billList.getFilterParameter().getQFilters());
        if (parameter.getCustomParam("range") != null) {
            filters.add(new QFilter("id", "in", parameter.getCustomParam("range")));
        }
        return filters;
    }

    /** The user opens a row of the list (pk) or a new record (null); returns how its form is shown. */
    public BaseShowParameter openRow(Object pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(entity);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.VIEW);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, parameter);
        listPlugins().forEach(p -> p.beforeShowBill(e));
        showForm(parameter);
        flush();
        return parameter;
    }

    /** A column of the filter panel, common or fast. */
    public FilterColumn filterColumn(String fieldName) {
        List<FilterColumn> all = new ArrayList<>(filterArgs.getCommonFilterColumns());
        all.addAll(filterArgs.getFastFilterColumns());
        return all.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }

    /** The user types in the fast filter; it takes part in the next search. */
    public void fastFilter(Object... values) {
        fastValues.clear();
        fastValues.addAll(Arrays.asList(values));
    }

    /**
     * The user sets a common filter of the panel and searches: the plug-ins hear it, then the list reads its records
     * with the panel's values (a field "in" its values).
     */
    public void search(String fieldName, Object... values) {
        commonValues.put(fieldName, new ArrayList<>(Arrays.asList(values)));
        Map<String, List<Object>> current = new HashMap<>();
        current.put("FieldName", new ArrayList<>(Collections.singletonList(fieldName)));
        current.put("Value", commonValues.get(fieldName));
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        QFilter client = null;
        for (Map.Entry<String, List<Object>> entry : commonValues.entrySet()) {
            Map<String, List<Object>> filter = new HashMap<>();
            filter.put("FieldName", Collections.singletonList(entry.getKey()));
            filter.put("Value", entry.getValue());
            custom.add(filter);
            if (!entry.getValue().isEmpty() && !"".equals(entry.getValue().get(0))) {
                QFilter in = new QFilter(entry.getKey(), "in", entry.getValue());
                client = client == null ? in : client.and(in);
            }
        }
        filterValues.put("customfilter", custom);
        List<Map<String, List<Object>>> fast = new ArrayList<>();
        if (!fastValues.isEmpty()) {
            Map<String, List<Object>> filter = new HashMap<>();
            filter.put("Value", new ArrayList<>(fastValues));
            fast.add(filter);
        }
        filterValues.put("fastfilter", fast);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(current, filterValues));
        listPlugins().forEach(p -> p.filterContainerSearchClick(args));
        FilterParameter clientFilter = new FilterParameter();
        clientFilter.setFilter(client);
        ((BillList) getControl(BILL_LIST)).setClientQueryFilterParameter(clientFilter);
        refresh();
        flush();
    }

    /** The user opens the picker of a filter panel's column; returns the records it lists. */
    public List<DynamicObject> filterF7(String fieldName) {
        FilterColumn column = filterColumn(fieldName);
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, column.getRefEntityId());
        listPlugins().forEach(p -> p.filterContainerBeforeF7Select(e));
        flush();
        return Store.load(column.getRefEntityId(), e.getQfilters().toArray(new QFilter[0]));
    }

    /** The user picks these rows and the list, opened as a picker, returns them and closes. */
    public void pick(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        returnDataToParent(rows);
        close();
        flush();
    }
}
