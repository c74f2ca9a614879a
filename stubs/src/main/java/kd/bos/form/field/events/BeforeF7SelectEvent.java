// Stand-in for the host platform's type: the picker about to open, with its show parameter, the field and its row;
// a listener may cancel it.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final FormShowParameter formShowParameter;
    private final IDataEntityProperty property;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, IDataEntityProperty property, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.property = property;
        this.row = row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
