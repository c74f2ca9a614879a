/*
 * Drives the filter panel of a bank unreached-items report over source entity cas_bankunreach,
 * where the queryorgtype field picks whether the query is scoped by organization (org) or by
 * opening organization (openorg). queryOrgTypeChange shows one scope field, hides and clears the
 * other, and optionally fills in a default. It runs during default query setup, before data
 * binding, and whenever queryorgtype changes. getAcctFilter and getOrgControlName read the same
 * switch to build the account filter and to name the active org field. Before a query runs,
 * verifyInitRecDecOrg checks the chosen orgs against the end date and blocks the query when none
 * qualify.
 */
package kd.fi.cas.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.formplugin.helper.UnReachHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.F7FilterUtil;

public class BankUnreachFormRpt extends UnreachBaseFormRpt{
    public BankUnreachFormRpt() {
        // sourceEntity is inherited; it is passed to the openorg selector filter and to the org
        // lookup in defaultOpenOrg.
        sourceEntity = "cas_bankunreach";
    }

    /**
     * Any queryorgtype other than "org", including null, takes the openorg branch, which restricts
     * accounts to those whose openorg is among the selected ids; the org branch passes the
     * selected org ids to AccountBankHelper instead.
     */
    protected QFilter[] getAcctFilter() {
        String queryOrgType = (String) this.getModel().getValue("queryorgtype");
        QFilter[] accountFilter = null;
        if ("org".equals(queryOrgType)) {
            DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue("org");
            accountFilter = new QFilter[]{AccountBankHelper.getUseAuthAccountBankFilterByOrg(this.getIdList(orgColl))};
        } else {
            DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue("openorg");
            accountFilter = new QFilter[]{new QFilter("openorg", "in", this.getIdList(orgColl))};
        }

        return accountFilter;
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The openorg selector listener is added here, so it is in place before the user can open
        // the selector.
        this.initF7();
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // true: on default query setup the visible scope field also receives a default value.
        queryOrgTypeChange((String) this.getModel().getValue("queryorgtype"), true);
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String queryOrgType = (String) this.getModel().getValue("queryorgtype");
        // false: only visibility is set and the hidden field is cleared, so a value already bound
        // to the visible field is not replaced by a default.
        queryOrgTypeChange(queryOrgType, false);
    }

    /**
     * Returns false only when UnReachHelper.getOrgIds yields no ids for the selected orgs and end
     * date, after showing an error that no org in range qualifies. When it yields fewer ids than
     * were selected, a tip says the rest were filtered out and the query still proceeds. The
     * openorg field is read when queryorgtype is "openorg", and the org field for any other value.
     */
    protected Boolean verifyInitRecDecOrg(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        String queryOrgType = filterInfo.getString("queryorgtype");
        DynamicObjectCollection orgs;
        Date endDate;
        List filterOrgIds;
        List orgIds;
        if ("openorg".equals(queryOrgType)) {
            orgs = filterInfo.getDynamicObjectCollection("openorg");
            endDate = filterInfo.getDate("enddate");
            filterOrgIds = UnReachHelper.getOrgIds(orgs, endDate);
            if (filterOrgIds.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前查询范围内的组织均未启用银企对账功能或截止日期早于对账启用期间，不支持查询未达账项。", "BankUnreachFormRpt_1", "fi-cas-formplugin", new Object[0]));
                return false;
            }

            orgIds = OrgHelper.getIdList(orgs);
            // Example: three orgs selected and two ids returned for the end date gives a tip, not
            // an error.
            if (orgIds.size() != filterOrgIds.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("查询范围内部分组织未启用银企对账功能或截止日期小于对账启用期间，系统已自动过滤。当前查询结果仅为有效数据。", "BankUnreachFormRpt_2", "fi-cas-formplugin", new Object[0]));
                return true;
            }
        } else {
            orgs = filterInfo.getDynamicObjectCollection("org");
            endDate = filterInfo.getDate("enddate");
            filterOrgIds = UnReachHelper.getOrgIds(orgs, endDate);
            if (filterOrgIds.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前查询范围内的组织均未启用银企对账功能或截止日期早于对账启用期间，不支持查询未达账项。", "BankUnreachFormRpt_1", "fi-cas-formplugin", new Object[0]));
                return false;
            }

            orgIds = OrgHelper.getIdList(orgs);
            if (orgIds.size() != filterOrgIds.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("查询范围内部分组织未启用银企对账功能或截止日期小于对账启用期间，系统已自动过滤。当前查询结果仅为有效数据。", "BankUnreachFormRpt_2", "fi-cas-formplugin", new Object[0]));
                return true;
            }
        }

        return true;
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is inspected.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue != oldValue) {
            if ("queryorgtype".equals(name)) {
                // A user switch of scope type also fills a default into the newly shown field.
                queryOrgTypeChange((String) newValue, true);
            } else if ("openorg".equals(name)) {
                // Account and currency picked under the previous opening organization are cleared.
                this.openOrgChange();
            }

        }
    }

    /**
     * When the control already carries a filter, that filter is put on the selector list as is.
     * Otherwise F7FilterUtil builds the list from the form's app id, or from the cas app when the
     * form has none, together with the source entity and the same fixed string used in
     * defaultOpenOrg. In both paths org isolation is switched off on the list.
     */
    private void initF7() {
        BasedataEdit openOrgCtrl = this.getControl("openorg");
        openOrgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter presetFilter = openOrgCtrl.getQFilter();
            ListShowParameter showParameter;
            if (presetFilter == null) {
                String appId = this.getView().getFormShowParameter().getAppId();
                if (EmptyUtil.isNotEmpty(appId)) {
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                } else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }

                showParameter = F7FilterUtil.accountingOrgF7QFilter(beforeF7SelectEvent, appId, sourceEntity, "47150e89000000ac", null);
            } else {
                showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(presetFilter);
            }

            showParameter.setIsolationOrg(false);
        });
    }

    /**
     * The hidden field is cleared so that a stale selection in it never reaches the query filter,
     * which reads only the field named by queryorgtype.
     */
    private void queryOrgTypeChange(String queryOrgType, Boolean needDefaultOrg) {
        if ("org".equals(queryOrgType)) {
            this.getView().setVisible(true, new String[]{"org"});
            this.getView().setVisible(false, new String[]{"openorg"});
            this.getModel().setValue("openorg", null);
            if (needDefaultOrg) {
                this.defaultOrg();
            }
        } else {
            this.getView().setVisible(false, new String[]{"org"});
            this.getView().setVisible(true, new String[]{"openorg"});
            this.getModel().setValue("org", null);
            if (needDefaultOrg) {
                this.defaultOpenOrg();
            }
        }

    }

    protected void openOrgChange() {
        this.getModel().setValue("accountbank", null);
        this.getModel().setValue("currency", null);
    }

    /**
     * Returns "openorg" only when queryorgtype equals it; every other value, including null, maps
     * to "org".
     */
    protected String getOrgControlName() {
        String orgControlName = "org";
        if ("openorg".equals(this.getModel().getValue("queryorgtype"))) {
            orgControlName = "openorg";
        }

        return orgControlName;
    }

    /**
     * Takes the ids from OrgHelper.getAuthAcctOrgIds for the current user, app and entity. It
     * prefers the current request's org when that org is in the set, and otherwise uses the first
     * element of the set's array form. For example, with ids {101, 205} and a current org of 205
     * it picks 205. An empty set leaves openorg untouched.
     */
    private void defaultOpenOrg() {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }

        Set<Long> openOrgList = OrgHelper.getAuthAcctOrgIds(RequestContext.get().getCurrUserId(), appId, this.sourceEntity, "47150e89000000ac");
        if (openOrgList.size() > 0) {
            long currentOrgId = RequestContext.get().getOrgId();
            long openOrgId = (Long)openOrgList.toArray()[0];
            if (openOrgList.contains(currentOrgId)) {
                openOrgId = currentOrgId;
            }

            // The id is wrapped in an array because openorg holds several values and is read back
            // elsewhere as a collection.
            Object[] openOrgIds = new Object[]{openOrgId};
            this.getModel().setValue("openorg", openOrgIds);
        }

    }
}
