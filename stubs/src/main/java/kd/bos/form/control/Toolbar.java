// Stand-in for the host platform's type: a toolbar; itemClick(key) plays the user's click on one of its items.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public void itemClick(String itemKey) {
        for (ItemClickListener listener : itemClickListeners) {
            listener.itemClick(new ItemClickEvent(this, itemKey));
        }
    }
}
