// Stand-in for the host platform's type: how a list (or a base-data picker) is opened: the list form
// ("bos_list", "bos_listf7" or a designed one) over the records of billFormId.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

/**
 * Holds the settings of an opened list; lookUp, isolationOrg and useOrgId have setters but no
 * getters here, so nothing in this stub reads them back.
 */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean isolationOrg = true;
    private long useOrgId;
    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
        this.listSelectedRowCollection = listSelectedRowCollection;
    }
}
