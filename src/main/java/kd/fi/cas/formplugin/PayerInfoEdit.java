/*
 * Drives a child form for entering payer details, opened from a payment-side parent form. When its
 * data is created it copies same-named fields from the parent model, and it narrows the lookup
 * lists for organization, bank account, cash account and bank. As the user changes the
 * organization or the bank account, it fills in the fields that depend on them. Settlement type,
 * business type, currency and source bill type are read from the parent model, so the form relies
 * on having a parent view. Lookup filters are registered once, but each one is evaluated when its
 * lookup opens, so it sees the current field values. On OK it checks that an organization is
 * chosen, returns the payer fields to the parent in a map and closes.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayerInfoEdit extends DynamicFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button gets a click handler here; click() then dispatches on the control
        // key.
        this.addClickListeners(new String[] { "btnok" });
        // Filters are attached before the form is shown, but each listener reads the model only
        // when its lookup opens, not at registration time.
        this.initF7();
    }

    /**
     * 初始化F7过滤
     */
    private void initF7() {
        this.fillOrgF7();
        this.fillPayerAcctBank();
        this.fillPayerAcctCash();
        this.fillPayerBank();

        // OpenOrgHandle sets up the open-organization lookup; propertyChanged uses the same
        // handler again to refill that field.
        OpenOrgHandle openOrg = new OpenOrgHandle(this);
        BasedataEdit openorgF7 = this.getControl("openorg");
        openOrg.fillOpenOrg(openorgF7);
    }

    private void fillOrgF7() {
        BasedataEdit orgF7 = this.getControl("org");
        // Limits the organization lookup to the organizations the current user is authorized for
        // under the parent app and the payment bill entity; the set is passed to the list as the
        // custom parameter range.
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            String appId = getView().getFormShowParameter().getAppId();
            Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_paybill", "47156aff000000ac");
            // With an empty authorized set no range is passed, so this listener leaves the lookup
            // unrestricted.
            if(orgList.size() > 0){
                showParameter.setCustomParam("range", new ArrayList<>(orgList));
            }
        });
    }

    private void fillPayerAcctBank() {
        BasedataEdit payerAcctBankF7 = this.getControl("payeracctbank");
        // Builds the bank-account filter in layers: usable accounts, scoped to the chosen
        // organization if there is one, then an optional currency match for data created by
        // conversion, then a match on the digital-payment flag.
        payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 付款人银行账号过滤
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Organization isolation is turned off, so the list is bounded by the explicit
            // usable-account filters and the use-org set below.
            showParameter.setIsolationOrg(false);
            DynamicObject org = getDynamicObject("org");
            // virtual comes from the show parameters; when true, each branch adds the filter from
            // VisibleVirtualAcctHelper.
            Boolean virtual = (Boolean) getView().getFormShowParameter().getCustomParam("virtual");
            if (org != null) {
                showParameter.setCustomParam("org", org.getLong("id"));
                QFilter[] usableAccountFilter = AccountBankHelper.getUsableAccountFilter_new((Long) org.getPkValue());
                // Capacity is one more than the usable filters, leaving room for the optional
                // virtual-account filter.
                ArrayList<QFilter> qFilterArrayList = new ArrayList<>(usableAccountFilter.length + 1);
                Collections.addAll(qFilterArrayList, usableAccountFilter);

                if (virtual) {
                    qFilterArrayList.add(VisibleVirtualAcctHelper.virtualOrNotAcctQf(virtual));
                }
                showParameter.getListFilterParameter().getQFilters().addAll(qFilterArrayList);
                showParameter.setCustomParam("filterTransferViewOrg", "1");
                showParameter.setUseOrgId(org.getLong("id"));
            } else {
                // With no organization, the usable filter replaces the list filter instead of
                // being appended to it.
                QFilter usableFilter = AccountBankHelper.getUsableFilter_new();
                if (virtual) {
                    usableFilter.and(VisibleVirtualAcctHelper.virtualOrNotAcctQf(virtual));
                }
                showParameter.getListFilterParameter().setFilter(usableFilter);
            }

            // 根据币别换汇标识过滤
            IDataModel parentModel = this.getView().getParentView().getModel();
            // The currency filter applies only when the parent has an isdiffcur field, the data
            // was created by conversion and isdiffcur is false; for example, isdiffcur false plus
            // isBotpCreate true plus a parent currency adds the account-currency filter.
            IDataEntityProperty isDiffCurProp = parentModel.getProperty("isdiffcur");
            if (isDiffCurProp != null) {
                Boolean isDiffCur = (Boolean) parentModel.getValue("isdiffcur");
                if (isBotpCreate() && !isDiffCur) {
                    QFilter filter = currencyFilter();
                    if (filter != null) {
                        if (virtual) {
                            filter.and(VisibleVirtualAcctHelper.virtualOrNotAcctQf(virtual));
                        }

                        showParameter.getListFilterParameter().getQFilters().add(filter);

                    }

                }
            }

            //过滤数币账户
            String filterIsElec = "0";
            // iselecpayment must equal 0 unless the parent has a business type, its settlement
            // type is digital currency, and the business type is WALLETESSAY or WALLETTRANSFER, in
            // which case it must equal 1.
            if (parentModel.getDataEntity().containsProperty("businesstype")) {
                DynamicObject settleType = (DynamicObject) parentModel.getValue("settletype");
                boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
                if (isDcep) {
                    String businessType = (String) parentModel.getValue("businesstype");
                    if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {
                        filterIsElec = "1";
                    }
                    if (PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                        filterIsElec = "1";
                    }
                }
            }
            // This flag filter is added in every case, on top of whatever the branches above
            // chose.
            QFilter elecPaymentFilter = new QFilter("iselecpayment", "=", filterIsElec);
            showParameter.getListFilterParameter().getQFilters().add(elecPaymentFilter);
        });
    }

    private void fillPayerAcctCash() {
        BasedataEdit payerAcctCashF7 = this.getControl("payeracctcash");
        // The cash-account lookup starts from the usable accounts of the chosen organization; for
        // data created by conversion with a parent currency, it adds the currency filter and uses
        // coverFilters instead of setFilters.
        payerAcctCashF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 付款人现金账号过滤
            LspWapper lspWapper = new LspWapper(beforeF7SelectEvent);
            QFilter[] orgFilter = AccountCashHelper.getUsableAccountFilter(this.getPk("org"));
            if ((this.isBotpCreate())) {
                QFilter filter = currencyFilter();
                if (null != filter) {
                    List<QFilter> lstFilters = new ArrayList<>(Arrays.asList(orgFilter));
                    lstFilters.add(filter);
                    lspWapper.coverFilters(lstFilters);
                } else {
                    lspWapper.setFilters(orgFilter);
                }
            } else {
                lspWapper.setFilters(orgFilter);
            }
        });
    }

    private void fillPayerBank() {
        BasedataEdit payerbankF7 = this.getControl("payerbank");
        payerbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 使用状态
            QFilter qFilter = new QFilter("enable", "=", "1");
            payerbankF7.setQFilter(qFilter);
        });
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String sourceBillType = (String) this.getView().getFormShowParameter().getCustomParam("sourceBillType");
        String sourceBillNumber = (String) this.getView().getFormShowParameter().getCustomParam("sourceBillNumber");
        Object obj = this.getView().getFormShowParameter().getCustomParam("sourceBillId");
        // The id stays 0 when the parameter is absent; type, number and id must all pass isNoEmpty
        // before the organization is locked.
        long sourceBillId = 0;
        if (obj != null) {
            // The id is parsed from its string form, so a non-numeric value throws
            // NumberFormatException.
            sourceBillId = Long.parseLong(obj.toString());
        }
        // 有来源单据，不可修改
        if (EmptyUtil.isNoEmpty(sourceBillType) && EmptyUtil.isNoEmpty(sourceBillNumber)
                && EmptyUtil.isNoEmpty(sourceBillId)) {
            this.getView().setEnable(false, new String[] { "org" });
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 从父页面同步同名字段的值
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        IDataModel model = getModel();
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        // Copies each property of this form that also exists on the parent, so shared keys must
        // hold compatible values; fields found only here keep their defaults.
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (parentModel.getProperty(propName) != null) {
                this.setValue(propName, parentModel.getValue(propName));
            }
        }
        // 来源于采购订单、应付单、付款申请单；来源于报销单；来源于资金；来源于融资；来源于到账通知单 组织只读
        // 来源于付款单有申请组织时只读
        String sourceBillType = (String) parentModel.getValue("sourcebilltype");
        // Locks the organization for the listed upstream bill types, and for a payment-bill source
        // only when the parent has an apply organization.
        if ("ap_finapbill".equals(sourceBillType) || "pm_purorderbill".equals(sourceBillType)
                || "ap_payapply".equals(sourceBillType) || "er_vehiclecheckingbill".equals(sourceBillType)
                || "er_planecheckingbill".equals(sourceBillType) || "er_hotelcheckingbill".equals(sourceBillType)
                || "er_publicreimbursebill".equals(sourceBillType) || "fca_transupbill".equals(sourceBillType)
                || "cfm_repaymentbill".equals(sourceBillType) || "cfm_interestbill".equals(sourceBillType)
                || ("cas_paybill".equals(sourceBillType) && parentModel.getValue("applyorg") != null) 
                || "lc_arrival".equals(sourceBillType)) {
            this.getView().setEnable(false, new String[] { "org" });
        }

        // The settlement type decides which account fields show: cash shows only the cash account,
        // and anything else shows the bank account and bank. With no settletype property on the
        // parent, visibility is left as it is.
        IDataEntityProperty settletypeProp = parentModel.getProperty("settletype");
        if (settletypeProp != null) {
            DynamicObject settleType = (DynamicObject) parentModel.getValue("settletype");
            boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
            // 控制付款账号可见性
            this.getView().setVisible(isCash, new String[] { "payeracctcash" });
            this.getView().setVisible(!isCash, new String[] { "payeracctbank", "payerbank" });
            if (isCash) {
                // 带出默认现金账号
                if (null == getDynamicObject("payeracctcash")) {
                    this.setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"), "payee"));
                }
            }
        }
        DynamicObject billType = (DynamicObject) parentModel.getValue("billtype");
        boolean isShow = false;
        // The institution fields show only for business type WALLETUP. The bank field is disabled
        // whenever the parent has a bill type and a businesstype property, whatever the business
        // type value is.
        if (billType != null && parentModel.getDataEntity().containsProperty("businesstype")) {
            String businessType = (String) parentModel.getValue("businesstype");
            isShow = PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType);
            this.getView().setEnable(false, new String[] { "payerbank" });
        }

        this.getView().setVisible(isShow, new String[] { "institutioncode", "institutionname" });

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 属性值改变事件
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // 新旧值相同，退出
        if (newValue == oldValue) {
            return;
        }

        switch (key) {
            case "org":
                // Changing the organization resets the accounts first, then recomputes the open
                // organization.
                this.orgF7Changed((DynamicObject) newValue);
                OpenOrgHandle openOrg = new OpenOrgHandle(this);
                openOrg.setOpenOrg();
                break;
            case "payeracctbank":
                payerAcctBankF7Changed((DynamicObject) newValue);
                // 开户组织为空时跟付款账户同步改变
                DynamicObject currentOpenOrg = (DynamicObject)this.getModel().getValue("openorg");
                if (currentOpenOrg == null){
                    OpenOrgHandle openOrgHandle = new OpenOrgHandle(this);
                    openOrgHandle.setOpenOrg();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置付款账号BasedataProp(根据付款组织)
     */
    private void orgF7Changed(DynamicObject org) {
        // Always clears the cash account first. The bank account is cleared when the organization
        // is removed or the settlement is digital currency; otherwise it becomes the
        // organization's default. With cash settlement the bank account is left untouched, and the
        // default cash account is filled instead.
        this.getModel().setValue("payeracctcash", null);
        if (org != null) {
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            IDataEntityProperty settletypeProp = parentModel.getProperty("settletype");
            if (settletypeProp != null) {
                DynamicObject settleType = (DynamicObject) parentModel.getValue("settletype");
                boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
                // Digital-currency settlement gets no default account; the bank account is just
                // cleared.
                if(isDcep){
                    this.setValue("payeracctbank", null);
                    return;
                }
                boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
                if (!isCash) {
                    // 带出组织默认付款银行账号
                    DynamicObject defaultPayAccount = AccountBankHelper.getDefaultPayAccount((Long) org.getPkValue());
                    this.setValue("payeracctbank", defaultPayAccount);
                } else {
                    // 带出默认现金账号
                    this.setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"), "payee"));
                }
            }
        } else {
            this.setValue("payeracctbank", null);
        }
    }

    /**
     * 设置付款银行及机构信息(根据付款账号)
     */
    private void payerAcctBankF7Changed(DynamicObject payerAcctBank) {
        // Bank, institution code and institution name all come from the chosen account, the last
        // two through DcepConverHelper; clearing the account clears all three.
        if (payerAcctBank != null) {
            this.setValue("payerbank", payerAcctBank.get("bank"));

            //付款银行机构标识（带出付款账号绑定的机构标识）
            String institutioncode = DcepConverHelper.getInstitutionCode(payerAcctBank);
            this.setValue("institutioncode", institutioncode);

            //付款银行机构名称（带出付款账号绑定的机构名称）
            String institutionName = DcepConverHelper.getInstitutionName(payerAcctBank);
            this.setValue("institutionname", institutionName);
        } else {
            this.setValue("institutioncode", null);
            this.setValue("institutionname", null);
            this.setValue("payerbank", null);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased before matching.
        String key = c.getKey().toLowerCase();
        switch (key) {
        case "btnok":
            // While the organization is empty, OK shows an error notification and does nothing
            // else: no data is returned and the form stays open.
            if (CasHelper.isEmpty(this.getValue("org"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("付款人不能为空。", "PayerInfoEdit_0",
                        "fi-cas-formplugin", new Object[0]));
            } else {
                this.btnOk();
            }
            break;
        default:
            break;
        }
    }

    private void btnOk() {
        // 返回付款人信息给父页面
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("org", this.getValue("org"));
        resultMap.put("payeracctbank", this.getValue("payeracctbank"));
        resultMap.put("payeracctcash", this.getValue("payeracctcash"));
        resultMap.put("payerbank", this.getValue("payerbank"));
        resultMap.put("openorg", this.getValue("openorg"));
        //机构标识和机构名称
        resultMap.put("institutioncode", this.getValue("institutioncode"));
        resultMap.put("institutionname", this.getValue("institutionname"));
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

    /**
     * 获取币别，构造账户的币别条件
     */
    private QFilter currencyFilter() {
        // Returns null when the parent has no currency; callers treat null as no currency
        // restriction.
        QFilter filter = null;
        DynamicObject currency = (DynamicObject) this.getView().getParentView().getModel().getValue("currency");
        if (currency != null) {
            filter = AccountBankHelper.getCurrencyFilter(currency);
        }
        return filter;
    }
}
