// Stand-in for the host platform's type: gives a report's tree its nodes.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {
    public abstract List<TreeNode> query(ReportQueryParam queryParam, String treeKey) throws Throwable;
}
