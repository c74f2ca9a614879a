/*
 * Tree-list plugin over cash accounts (cas_accountcash). The left tree lists the orgs that own
 * open accounts, and clicking a node narrows the right list to that org. The tree's orgs come from
 * an id list that the parent view caches under selectedOrgIdList; when that cache is empty, they
 * come from the bank orgs the user is authorized for. setFilter further limits every list query to
 * open accounts of authorized bank orgs, and the nodeFilter field carries the clicked node's
 * filter into later refreshes.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

public class AccountCashF7TreeListPlugin extends AbstractTreeListPlugin {
    private static final String BILL_LIST_KEY = "billlistap";
    /** The filter of the org node clicked last, which the list's one set-filter listener adds. */
    private QFilter nodeFilter;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> fastFilterCols = args.getFastFilterColumns();
        // Removes the remark field from the fast filter columns.
        fastFilterCols.removeIf(fCol -> fCol.getFieldName().equals("remark"));
    }

    /**
     * 初始化左侧树
     *
     * @param e
     */
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        String orgField = "org.id, org.name";
        //获取查询参数
        String cacheSelectOrgStr = this.getView().getParentView().getPageCache().get("selectedOrgIdList");
        List<Long> orgIdList;
        if (EmptyUtil.isEmpty(cacheSelectOrgStr)) {
            String appId =this.getView().getFormShowParameter().getAppId() ;
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            orgIdList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId,
                    "cas_cash_verification", "47150e89000000ac");
        } else {
            // The cached value is a JSON array of org ids, turned back into a List.
            orgIdList = (List<Long>) SerializationUtils.fromJsonString(cacheSelectOrgStr, List.class);
        }

        QFilter baseFilter = new QFilter("org", "in", orgIdList);
        baseFilter.and(new QFilter("closestatus", "=", "0"));
        QFilter[] qFilterArray =new QFilter[] {baseFilter};
        // Grouping by org id and name yields one row per org, so each org appears once under the
        // root even when it owns many accounts.
        DataSet ds = QueryServiceHelper.queryDataSet(AccountCashF7TreeListPlugin.class.getName(), "cas_accountcash",
                orgField,qFilterArray , null).groupBy(new String[]{"org.id", "org.name"}).finish();
        TreeNode root = getTreeListView().getTreeModel().getRoot();
        List<TreeNode> nodes = new ArrayList();
        for (Row row : ds) {
            String id = row.getString("org.id");
            String name = row.getString("org.name");
            nodes.add(new TreeNode(root.getId(), id, name));
        }
        root.setChildren(nodes);
        // The DataSet is closed once all rows have been turned into nodes.
        ds.close();
    }

    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        // 过滤右边列表
        FilterParameter fp = new FilterParameter();
        // A click on the node with the fixed id checked here returns without changing the list.
        // Any other node id is parsed as an org id.
        if (nodeId == null || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
            return;
        } else {
            QFilter filter = new QFilter("org", "=", Long.valueOf(nodeId));
            filter.and(new QFilter("closestatus", "=", "0"));
            fp.setFilter(filter);
            BillList billList =  this.getView().getControl(BILL_LIST_KEY);
            billList.setFilterParameter(fp);
            // The filter is stored as the list's filter parameter and also added on each later
            // set-filter event, so a refresh keeps it; the listener is added once and adds the
            // last node's filter only.
            if (nodeFilter == null) {
                billList.addSetFilterListener(event -> event.getQFilters().add(nodeFilter));
            }
            nodeFilter = filter;
            // The list is refreshed and its selection cleared, so rows picked under the previously
            // clicked org are not kept.
            billList.refresh();
            billList.clearSelection();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Each list query is given closestatus = 0 and an org in the authorized bank orgs, with
        // the app id resolved with a fallback to cas. The parent's cached org selection is not
        // used here, only the permission lookup.
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        if (qFilters != null) {
            qFilters.add(new QFilter("closestatus", "=", "0"));
            String appId =this.getView().getFormShowParameter().getAppId() ;
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> orgIdList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId,
                    "cas_cash_verification", "47150e89000000ac");
            qFilters.add(new QFilter("org","in",orgIdList));
        }
    }


}
