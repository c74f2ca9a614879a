package kd.fi.cas.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.OrgHelper;

/**
 * 开户组织处理：its picker and its value from the payer account or the payer org.
 */
public class OpenOrgHandle {

    private final AbstractFormPlugin plugin;

    public OpenOrgHandle(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 开户组织过滤：the accounting orgs granted on the pay bill.
     */
    public void fillOpenOrg(BasedataEdit openOrgF7) {
        openOrgF7.addBeforeF7SelectListener(event -> {
            // The filter replaces any list filter already set on the picker.
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // Resolved on every open of the picker, not once.
            String appId = AppMetadataCache.getAppInfo("cas").getId();
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in",
                    OrgHelper.getAuthAcctOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_paybill", "47156aff000000ac")));
        });
    }

    /**
     * 开户组织：the open org of the payer account, else the accounting org of the payer org.
     */
    public void setOpenOrg() {
        DynamicObject account = (DynamicObject) plugin.getModel().getValue("payeracctbank");
        // The account's own open org comes first.
        DynamicObject openOrg = account == null ? null : account.getDynamicObject("openorg");
        if (openOrg == null) {
            // Without an account, or without an open org on it, the org is derived from the payer
            // org.
            openOrg = OrgHelper.getAccountOrgByFundsOrg((DynamicObject) plugin.getModel().getValue("org"));
        }
        // When neither source yields an org, the field is cleared.
        plugin.getModel().setValue("openorg", openOrg == null ? null : openOrg.getPkValue());
    }
}
