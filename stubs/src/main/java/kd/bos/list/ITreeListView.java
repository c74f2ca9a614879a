// Stand-in for the host platform's type: a tree list as its plug-ins see it; kd.bos.mvc.list.TreeListView plays it.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView {
    ITreeModel getTreeModel();

    void refreshTreeView();

    void focusRootNode();
}
