// Stand-in for the host platform's type: the edit control of a base-data field; click() plays opening its picker:
// a list of the referenced entity that the BeforeF7Select listeners and setQFilter narrow, shown by the form.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final IFormView view;
    private final String refEntity;
    private QFilter qFilter;

    public BasedataEdit(String key, IFormView view, String refEntity) {
        super(key);
        this.view = view;
        this.refEntity = refEntity;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    @Override
    public void click() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(refEntity);
        parameter.setAppId(view.getFormShowParameter().getAppId());
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(new BeforeF7SelectEvent(this, parameter));
        }
        if (qFilter != null) {
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        view.showForm(parameter);
    }
}
