// Stand-in for the host platform's type: the list control of a list form: its filters, listeners and selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListView;
import stubs.host.FormView;

public class BillList extends Control {
    private final FormView view;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private FilterParameter filterParameter = new FilterParameter();
    private FilterParameter clientQueryFilterParameter = new FilterParameter();

    public BillList(String key, FormView view) {
        super(key);
        this.view = view;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter clientQueryFilterParameter) {
        this.clientQueryFilterParameter = clientQueryFilterParameter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    /** The entity whose records the list shows. */
    public String getEntityId() {
        return view instanceof ListView ? ((ListView) view).getFormShowParameter().getBillFormId() : null;
    }

    public void refresh() {
        view.refresh();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user selects the rows of these pks. */
    public void select(Object... pks) {
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    public void clearSelection() {
        selectedRows.clear();
    }
}
