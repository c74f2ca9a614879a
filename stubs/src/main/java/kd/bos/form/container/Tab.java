// Stand-in for the host platform's type: a tab with its pages (the first active at open); select(page) plays the
// user's choice of one of its pages.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();
    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public List<Control> getItems() {
        return items;
    }

    public String getCurrentTab() {
        return currentTab == null && !items.isEmpty() ? items.get(0).getKey() : currentTab;
    }

    public void activeTab(String pageKey) {
        currentTab = pageKey;
    }

    public void select(String pageKey) {
        currentTab = pageKey;
        for (TabSelectListener listener : listeners) {
            listener.tabSelected(new TabSelectEvent(this, pageKey));
        }
    }
}
