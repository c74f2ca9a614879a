// Stand-in for the host platform's type: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit(String key) {
        super(key);
    }

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
