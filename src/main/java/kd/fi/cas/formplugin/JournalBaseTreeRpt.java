/*
 * Builds the account tree shown beside a journal report: one root node per org, in first-seen
 * order, and a child for each account-currency row from getAcctPlainColl. Child ids take the form
 * org_account_currency, which the list data plugin splits on '_'. query stores the org filter, the
 * closed-account flag and the begin date in fields before it calls getAcctPlainColl, so subclasses
 * read them from there. The finished node list also goes to JournalPrintHelper.cacheLeftNodes.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.report.plugin.AbstractReportTreeDataPlugin;
import kd.fi.cas.formplugin.journalprintall.JournalPrintHelper;

/**
 * 日记账报表账户树基类：a node per org, under it a node per account and currency ("org_account_currency").
 */
public abstract class JournalBaseTreeRpt extends AbstractReportTreeDataPlugin {
    /**
     * 组织过滤字段
     */
    protected String orgControlName;
    /**
     * Not set in this class; query builds the tree when either this or the org filter is non-null.
     */
    protected DynamicObjectCollection acctColl;
    protected DynamicObjectCollection orgColl;
    /**
     * 显示方式："number" shows an account's number, else its name.
     */
    protected String showType;
    /**
     * Taken from the iscontainclosed filter on each query, for getAcctPlainColl to use.
     */
    protected boolean isContainClosed;
    protected Date beginDate;

    /**
     * 账户及币别：rows of id, acctname, acctnumber, orgid, orgname, currencyid, currencyname.
     */
    public abstract DynamicObjectCollection getAcctPlainColl();

    /**
     * Prefixes the subclass's full class name, so the key "acct" becomes that name plus ".acct".
     */
    protected String getAlgoKey(String key) {
        return getClass().getName() + "." + key;
    }

    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String treeKey) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        orgColl = filter.getDynamicObjectCollection(orgControlName);
        isContainClosed = filter.getBoolean("iscontainclosed");
        beginDate = filter.getDate("begindate");
        List<TreeNode> nodes = new ArrayList<>();
        // The LinkedHashMap keeps orgs in row order, and each org node enters the list once, just
        // before its first account.
        Map<Long, TreeNode> orgNodes = new LinkedHashMap<>();
        // With neither the org filter nor acctColl set, an empty collection is used and
        // getAcctPlainColl is not called.
        for (DynamicObject acct : orgColl == null && acctColl == null ? new DynamicObjectCollection() : getAcctPlainColl()) {
            long orgId = acct.getLong("orgid");
            TreeNode orgNode = orgNodes.get(orgId);
            if (orgNode == null) {
                orgNode = new TreeNode("", String.valueOf(orgId), acct.getString("orgname"));
                orgNodes.put(orgId, orgNode);
                nodes.add(orgNode);
            }
            // A showType of "number" labels by account number; any other value, including null,
            // labels by name. The currency name follows after a space.
            String acctText = "number".equals(showType) ? acct.getString("acctnumber") : acct.getString("acctname");
            nodes.add(new TreeNode(orgNode.getId(), orgId + "_" + acct.getLong("id") + "_" + acct.getLong("currencyid"),
                    acctText + " " + acct.getString("currencyname")));
        }
        // When there are no accounts, a single root with id "0" labeled 无账户 is added, so the tree
        // is never empty.
        if (nodes.isEmpty()) {
            nodes.add(new TreeNode("", "0", ResManager.loadKDString("无账户", "JournalBaseTreeRpt_0", "fi-cas-formplugin")));
        }
        // The placeholder node is cached as well when no account exists.
        JournalPrintHelper.cacheLeftNodes(nodes, queryParam);
        return nodes;
    }
}
