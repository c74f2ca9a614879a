// Stand-in for the host platform's type: show parameters for common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0);
    }

    /** A base-data picker list of the entity. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
