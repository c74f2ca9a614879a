// Stand-in for the host platform's type: a value the user entered, before it reaches the model; a cancel drops it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private final Object value;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, Object value) {
        super(source);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
