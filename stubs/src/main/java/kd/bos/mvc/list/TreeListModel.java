// Stand-in for the host platform's type: the tree of a tree list (root id as the host's), its filters and order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private final TreeNode root = new TreeNode("", ROOT_ID, "");
    private final List<QFilter> treeFilter = new ArrayList<>();
    private Map<String, Object> queryParas = new HashMap<>();

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public void setQueryParas(Map<String, Object> queryParas) {
        this.queryParas = queryParas;
    }
}
