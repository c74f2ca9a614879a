// Stand-in for the host platform's type: the edit control of a base-data field; openF7 plays opening its picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void openF7(ListShowParameter parameter) {
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(new BeforeF7SelectEvent(this, parameter));
        }
    }
}
