// Stand-in for the host platform's type, and the stand-in's tree-list runner: a list with a tree on its left.
// The tree's nodes are the list entity's records that pass the tree filter, in the model's "order"; clickNode plays
// a user's click on a node.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import stubs.host.FormView;
import stubs.host.Store;

public class TreeListView extends ListView implements ITreeListView {
    private final TreeListModel treeModel = new TreeListModel();
    private String focusedNode;

    public TreeListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    /** After the list's own parts, the tree is set up; a root the plug-ins left without nodes reads them. */
    @Override
    protected void loadData(String mode, EventObject e) {
        super.loadData(mode, e);
        treePlugins().forEach(p -> p.initializeTree(e));
        if (treeModel.getRoot().getChildren().isEmpty()) {
            refreshTreeView();
        }
    }

    private List<AbstractTreeListPlugin> treePlugins() {
        List<AbstractTreeListPlugin> tree = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof AbstractTreeListPlugin).forEach(p -> tree.add((AbstractTreeListPlugin) p));
        return tree;
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** The plug-ins hear refreshNode, then the nodes are read again. */
    @Override
    public void refreshTreeView() {
        RefreshNodeEvent e = new RefreshNodeEvent(this);
        treePlugins().forEach(p -> p.refreshNode(e));
        List<DynamicObject> records = Store.load(getFormShowParameter().getBillFormId(), treeModel.getTreeFilter().toArray(new QFilter[0]));
        Object order = treeModel.getQueryParas().get("order");
        Store.order(records, order == null ? null : order.toString());
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject record : records) {
            nodes.add(new TreeNode(TreeListModel.ROOT_ID, record.getString("id"), record.getString("name")));
        }
        treeModel.getRoot().setChildren(nodes);
    }

    @Override
    public void focusRootNode() {
        focusedNode = TreeListModel.ROOT_ID;
    }

    /** The nodes under the root. */
    public List<TreeNode> treeNodes() {
        return treeModel.getRoot().getChildren();
    }

    /** The user clicks a node of the tree. */
    public void clickNode(String nodeId) {
        focusedNode = nodeId;
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        treePlugins().forEach(p -> p.treeNodeClick(e));
        flush();
    }
}
