// Stand-in for the host platform's type: a control on a form, by key; click() plays the user's click.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** beforeClick to every listener (a cancel stops the click), then click. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : clickListeners) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener listener : clickListeners) {
            listener.click(new EventObject(this));
        }
    }
}
