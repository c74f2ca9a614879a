// Stand-in for the host platform's type: the edit control of a base-data field; click() plays opening its picker:
// a list of the referenced entity that the BeforeF7Select listeners (which may cancel it) and setQFilter narrow,
// shown by the form.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import stubs.host.DataModel;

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

    public QFilter getQFilter() {
        return qFilter;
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
        IDataEntityProperty property = view.getModel().getProperty(getKey());
        String entry = ((DataModel) view.getModel()).entryOf(getKey());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter, property,
                entry == null ? -1 : view.getModel().getEntryCurrentRowIndex(entry));
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return;
        }
        if (qFilter != null) {
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        view.showForm(parameter);
    }
}
