/*
 * Edits payment warning settings, with one organization per entry row. The org F7 offers only the
 * bank organizations the user may access for cas_paywarnset in the current app, or in cas when no
 * app is known, minus organizations already chosen on other rows. Loading removes a lone blank
 * row, and both loading and a successful save clear the changed flag.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayWarningEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7ClickListeners();
    }

    public void addF7ClickListeners() {
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The row being edited is skipped, so its own organization stays selectable.
            int rowIndex = getModel().getEntryCurrentRowIndex("entry");
            int rowCount = getModel().getEntryRowCount("entry");
            List<Long> selectedOrgPks = new ArrayList<>(); //分录中已选的组织
            for(int i = 0; i < rowCount; i++) {
                if(i != rowIndex) {
                    DynamicObject entryOrg = (DynamicObject) getModel().getValue("org", i);
                    if(entryOrg != null) {
                        selectedOrgPks.add((Long) entryOrg.getPkValue());
                    }
                }
            }
            long userId = Long.parseLong(RequestContext.get().getUserId());
            String appId = this.getView().getFormShowParameter().getAppId();
            //未取到应用时使用 cas 应用
            if(EmptyUtil.isNotEmpty(appId)) {
                // Whichever app key is used, the filter works with the id resolved from app
                // metadata.
                appId = AppMetadataCache.getAppInfo(appId).getId();
            }else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            //可选组织为有权限的组织中排除其他分录已选的组织
            Set<Long> idList = OrgHelper.getAuthBankOrgIds(userId, appId, "cas_paywarnset", "47156aff000000ac");
            for (Long pk : selectedOrgPks) {
                // Removes the other rows' organizations from the returned set in place; for
                // example, permitted {1, 2, 3} with 2 used elsewhere leaves {1, 3}.
                idList.remove(pk);
            }
            QFilter qFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Only a single row with no organization is deleted; two or more rows are left untouched.
        if(this.getModel().getEntryRowCount("entry") == 1){
            Object entryOrg = this.getModel().getValue("org", 0);
            if(entryOrg == null){
                this.getModel().deleteEntryRow("entry", 0);//防止分录缺省存在未编辑行
            }
        }
        // Clearing the flag after that deletion keeps the view from reporting unsaved changes on
        // close.
        getModel().setDataChanged(false);//初始化时防止出现系统提示数据更改
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if("save".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            // After a successful save the flag is cleared again; a failed save leaves it set.
            getModel().setDataChanged(false);//防止出现系统提示数据更改
        }
    }
}
