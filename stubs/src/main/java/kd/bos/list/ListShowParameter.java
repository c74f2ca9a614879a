// Stand-in for the host platform's type: how a list (or a base-data picker) is opened.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
