// Stand-in for the host platform's type: a tab; select(page) plays the user's choice of one of its pages.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void select(String pageKey) {
        for (TabSelectListener listener : listeners) {
            listener.tabSelected(new TabSelectEvent(this, pageKey));
        }
    }
}
