// Stand-in for the host platform's type: the tree of a tree list: its root and the filters its nodes are read with.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    List<QFilter> getTreeFilter();
}
