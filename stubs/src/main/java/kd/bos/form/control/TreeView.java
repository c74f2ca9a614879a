// Stand-in for the host platform's type: a tree control with its nodes; clickNode(id) plays the user's click on a node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * clickNode makes that node id the only selection, then passes one event to every listener in
 * adding order.
 */
public class TreeView extends Control {
    private final List<Consumer<TreeNodeEvent>> listeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private List<TreeNode> nodes = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(Consumer<TreeNodeEvent> listener) {
        listeners.add(listener);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<TreeNode> nodes) {
        this.nodes = nodes;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The nodes the user selected. */
    public static class TreeState {
        private final List<String> selectedNodeId = new ArrayList<>();

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }
    }

    public void clickNode(String nodeId) {
        treeState.getSelectedNodeId().clear();
        treeState.getSelectedNodeId().add(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        listeners.forEach(listener -> listener.accept(event));
    }
}
