/*
 * Collects the leaf ids of the cash journal account tree into one string, each followed by '%'.
 * Org nodes have an empty parent id, so the filter drops them.
 */
package kd.fi.cas.formplugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 现金日记账报表
 */
public class CashJournalFormRpt extends AbstractReportFormPlugin {

    /**
     * 账户树的叶子节点，以“%”连接
     */
    public String buildNodeIdStr(ReportQueryParam queryParam) {
        try {
            StringBuilder ids = new StringBuilder();
            // The null tree key makes CashJournalTreeRpt build the whole tree from the filter
            // alone.
            new CashJournalTreeRpt().query(queryParam, null).stream().filter(node -> !node.getParentid().isEmpty())
                    .forEach(node -> ids.append(node.getId()).append('%'));
            return ids.toString();
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged. The checked throwables that query
            // declares are wrapped, because this method declares none.
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
