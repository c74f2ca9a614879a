/*
 * List plugin for cash accounts. It opens each account form modally and decides between edit and
 * view mode from the user's permission on the account's org and the account's close status. It
 * shows a success tip after a successful close-account or reopen-account operation and refreshes
 * the list after either one. When the list is shown as an F7 picker, it replaces the client query
 * filter with an empty one. It also fills the opening-org common filter with the accounting orgs
 * the user may see.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 现金账户列表
 *
 */
public class AccountCashList extends AbstractListPlugin {

    /**
     * 界面显示的时候控制修改的时候是可编辑状态
     *
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The status stays ADDNEW when there is no primary key or the status already is ADDNEW.
        // Otherwise it becomes EDIT only when isCanModify holds, and VIEW otherwise, so a closed
        // account opens read-only even for a user with permission.
        super.beforeShowBill(e);
        BaseShowParameter baseShowParameter = (BaseShowParameter) e.getParameter();

        Long acctId = (Long) baseShowParameter.getPkId();
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.Modal);
        baseShowParameter.setOpenStyle(style);
        if (acctId != null && !baseShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            //判断是否可修改
            boolean isCanModify = isCanModify(acctId);
            if (!isCanModify) {
                baseShowParameter.setStatus(OperationStatus.VIEW);
            } else {
                baseShowParameter.setStatus(OperationStatus.EDIT);
            }
        } else {
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
        }
    }

    /**
     * Reads the account's org and closestatus by id, then checks the current user's permission on
     * that org for cas_accountcash and the given permission item, with the app id resolved with a
     * fallback to cas. It returns true only when permitted and closestatus is 0; for example,
     * closestatus 1 gives false even with permission.
     */
    private boolean isCanModify(Long acctId){
        DynamicObject acctCash = QueryServiceHelper.queryOne("cas_accountcash",
                "id, org, closestatus", new QFilter[]{new QFilter("id", "=", acctId)});
        String appId =this.getView().getFormShowParameter().getAppId() ;
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        boolean hasPermission =
                PermissionHelper.checkCurrentUserPermission(appId, acctCash.getLong("org"), "cas_accountcash","4715a0df000000ac");
        return hasPermission&&acctCash.getInt("closestatus") ==0;
    }
    /**
     * 销户、反销户后给出提示并刷新列表
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A tip appears only when the operation succeeded, but the list is refreshed after either
        // operation whether it succeeded or not.
        super.afterDoOperation(afterDoOperationEventArgs);
        if (("closeacct").equals(afterDoOperationEventArgs.getObjectId())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("销户成功。", "AccountCashList_0", "fi-cas-formplugin", new Object[0]));
        } else if (("uncloseacct").equals(afterDoOperationEventArgs.getObjectId())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("反销户成功。", "AccountCashList_1", "fi-cas-formplugin", new Object[0]));
        }
        if (("closeacct").equals(afterDoOperationEventArgs.getObjectId())
                || ("uncloseacct").equals(afterDoOperationEventArgs.getObjectId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * F7调用的时候数据不过滤
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // When the form id is bos_listf7, an empty FilterParameter is set as the client query
        // filter, replacing whatever it held.
        if ("bos_listf7".equals(this.getView().getFormShowParameter().getFormId())) {
            BillList billList = this.getControl("billlistap");
            FilterParameter fp = new FilterParameter();
            billList.setClientQueryFilterParameter(fp);
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        super.filterContainerInit(args);
        // Only the openorg.name common filter column is changed. Its combo items become the id and
        // name from bos_org of each accounting org the user is authorized for, and its default
        // value is empty.
        List<FilterColumn> filterCols = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterCols) {
            CommonFilterColumn column = (CommonFilterColumn) filterColumn;
            if (column.getFieldName().equals("openorg.name")) {
                String appId = this.getView().getFormShowParameter().getAppId();
                if (EmptyUtil.isNotEmpty(appId)) {
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                } else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                Set<Long> orgIds = OrgHelper.getAuthAcctOrgIds(RequestContext.get().getCurrUserId(),
                        appId, "cas_accountcash", "47156aff000000ac");
                List<ComboItem> orgItem = new ArrayList<>();

                // When no org is authorized, a single item with an empty label and value "0" is
                // added instead, so the combo always holds at least one item.
                if (orgIds == null || orgIds.size() == 0) {
                    orgItem.add(new ComboItem(new LocaleString(""), "0"));
                } else {
                    // try-with-resources closes the DataSet even if reading a row fails.
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryOrg", "bos_org", "id,name",
                            new QFilter[]{new QFilter("id", "in", orgIds)}, null);) {
                        while (ds.hasNext()) {
                            Row row = ds.next();
                            orgItem.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
                        }
                    }
                }
                column.setComboItems(orgItem);
                column.setDefaultValue("");
            }
        }


    }
}
