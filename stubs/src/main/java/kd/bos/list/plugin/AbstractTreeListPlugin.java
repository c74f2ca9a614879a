// Stand-in for the host platform's type: the base of tree-list plug-ins.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;

/**
 * getView must return an ITreeListView, else the cast throws ClassCastException.
 */
public class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
