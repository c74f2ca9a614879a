/*
 * Base form plugin for unreached-item reports. It adds subclass filters to the account picker,
 * checks each query first, and can fill a default org. Subclasses set sourceEntity before
 * defaultOrg runs, because it names the entity for the permission check. verifyQuery passes a
 * query only when verifyInitRecDecOrg returns true, which it does by default.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 未达账项报表基类：the default org, the account picker and the check before each query.
 */
public abstract class UnreachBaseFormRpt extends AbstractReportFormPlugin {
    /**
     * Entity whose permission decides which orgs defaultOrg may choose from.
     */
    protected String sourceEntity;

    /**
     * 银行账户F7的过滤条件
     */
    protected abstract QFilter[] getAcctFilter();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit accountEdit = this.getControl("accountbank");
        // getAcctFilter is called each time the picker opens, not once at registration. Its
        // filters are added to the list's existing filters.
        accountEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            for (QFilter filter : getAcctFilter()) {
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        });
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verifyInitRecDecOrg(queryParam);
    }

    /**
     * 查询前校验组织：false stops the query.
     */
    protected Boolean verifyInitRecDecOrg(ReportQueryParam queryParam) {
        return true;
    }

    /**
     * 开户组织变更
     */
    protected void openOrgChange() {
    }

    /**
     * Key of the org filter control; subclasses may override it.
     */
    protected String getOrgControlName() {
        return "org";
    }

    /**
     * 默认组织：the current org when the user holds the report's query on it as a bank org, else the first such org.
     */
    protected void defaultOrg() {
        String appId = this.getView().getFormShowParameter().getAppId();
        // An empty app id on the show parameter falls back to the cas app.
        appId = AppMetadataCache.getAppInfo(EmptyUtil.isNotEmpty(appId) ? appId : "cas").getId();
        Set<Long> orgIds = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, sourceEntity, "47150e89000000ac");
        // If the user has no such org, org is left unchanged.
        if (!orgIds.isEmpty()) {
            long currentOrgId = RequestContext.get().getOrgId();
            // The current org wins when permitted. Otherwise "first" is whatever the returned
            // set's iterator yields first.
            long orgId = orgIds.contains(currentOrgId) ? currentOrgId : orgIds.iterator().next();
            // org takes an array of ids, so the single id is wrapped.
            this.getModel().setValue("org", new Object[]{orgId});
        }
    }

    /**
     * 主键列表; empty for no rows.
     */
    protected List<Long> getIdList(DynamicObjectCollection coll) {
        // A null collection gives an empty mutable list rather than null.
        return coll == null ? new ArrayList<>() : OrgHelper.getIdList(coll);
    }
}
