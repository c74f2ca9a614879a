// Stand-in for the host platform's type: a filter panel on a form; openF7 plays opening a column's picker.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/**
 * openF7 hands one new event to every listener, in adding order, then returns it.
 */
public class FilterContainer extends Control {
    private final List<BeforeFilterF7SelectListener> listeners = new ArrayList<>();
    private String billFormId;

    public FilterContainer(String key) {
        super(key);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }

    public BeforeFilterF7SelectEvent openF7(String refEntityId) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, refEntityId);
        listeners.forEach(listener -> listener.beforeF7Select(event));
        return event;
    }
}
