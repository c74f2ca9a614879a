// Stand-in for the host platform's type: a tree control; clickNode(id) plays the user's click on a node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<Consumer<TreeNodeEvent>> listeners = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(Consumer<TreeNodeEvent> listener) {
        listeners.add(listener);
    }

    public void clickNode(String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        listeners.forEach(listener -> listener.accept(event));
    }
}
