/*
 * Form plugin for editing a cash account. It limits the F7 pickers for funds org, opening org,
 * currency and default currency. It also keeps the default currency, the isbycurrency flag and the
 * joined currency name in step with the currency multi-select. On a new record it fills in the
 * opening org from the funds org, a default admin, today's open date and an account property; in
 * edit mode it locks the org, and it also locks the open date when the account is referenced
 * elsewhere. Saving goes through the btn_save click, which asks for confirmation when the opening
 * org differs from the accounting org derived from the funds org; confirmCallBack then runs the
 * save.
 */
package kd.fi.cas.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 现金账户编辑，添加字段监听
 *
 */
public class AccountCashEdit extends CasBillEdit {

    /**
     * Registers the picker filters once when the form is built, and registers a click listener on
     * btn_save so that click can take over saving.
     */
    @Override
    public void initialize() {
        super.initialize();

        addOrgListener();
        addDefaultCurrencyListener();
        addCurrencyListener();
        this.addClickListeners(new String[]{"btn_save"});

    }

    /**
     * Both pickers resolve the app id from the form's show parameter, falling back to the cas app
     * when it is empty. Each then limits its list to the ids OrgHelper returns for the current
     * user, cas_accountcash and the same permission item: org uses bank-org ids and openorg uses
     * accounting-org ids. The ids are fetched each time a picker opens.
     */
    private void addOrgListener() {
        BasedataEdit orgF7 = this.getControl("org");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_accountcash", "47156aff000000ac");
            QFilter qFilter = new QFilter("id", "in", orgList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        BasedataEdit openOrgF7 = this.getControl("openorg");
        openOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            Set<Long> orgIds = OrgHelper.getAuthAcctOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_accountcash", "47156aff000000ac");
            QFilter qFilter = new QFilter("id", "in", orgIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // In edit mode the org is always locked. The open date is locked only when
        // BaseDataRefrenceHelper finds at least one reference to this account's id.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            MainEntityType entityType =
                            MetadataServiceHelper.getDataEntityType("cas_accountcash");
            Object acctCashID = this.getModel().getValue("id");
            List<BaseDataRefenceKey> refsList =
                            BaseDataRefrenceHelper.getAllRefs((BasedataEntityType) entityType, acctCashID);
            if (refsList != null && refsList.size() > 0) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"opendate"});
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
        }

        // Visibility mirrors what currencyChange sets: the flag is true when exactly one currency
        // was chosen, and then the default currency is filled automatically and kept hidden.
        Boolean isByCurr = (Boolean) this.getValue("isbycurrency");
        if (isByCurr) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"defaultcurrency"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"defaultcurrency"});
        }
    }

    /**
     * 币种的过滤设置
     */
    private void addCurrencyListener() {

        BasedataEdit currencyF7 = this.getControl("currency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only enabled currencies whose status equals 'C' are listed; the status is compared
            // using a char literal.
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter = qFilter.and(new QFilter("status", "=", 'C'));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 账户上的默认币种的过滤设置
     */
    private void addDefaultCurrencyListener() {

        BasedataEdit defaultCurrencyF7 = this.getControl("defaultcurrency");
        defaultCurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Each entry of the currency multi-select wraps the chosen currency under fbasedataid,
            // and its primary key is collected. This way the default currency can only be one of
            // the currencies already picked on the account, and it must also be enabled with
            // status 'C'.
            DynamicObjectCollection currencyCol = (DynamicObjectCollection) this.getModel().getValue("currency");
            Set<Long> currencyIDs = new HashSet<>();
            for (DynamicObject currency : currencyCol) {
                currencyIDs.add((Long) ((DataEntityBase) currency.get("fbasedataid")).getPkValue());
            }
            QFilter qFilter = new QFilter("id", "in", currencyIDs);
            qFilter = qFilter.and(new QFilter("enable", "=", "1"));
            qFilter = qFilter.and(new QFilter("status", "=", 'C'));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * The opening org defaults to the accounting org that OrgHelper maps from the funds org, and
     * stays empty when none is found. The default currency is hidden because no currency is chosen
     * yet, and accountproperty is set to a fixed base data id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject accountOrg = OrgHelper.getAccountOrgByFundsOrg(org);
        if (accountOrg != null) {
            this.getModel().setValue("openorg", accountOrg.getLong("id"));
        }
        setDefaultAdmin();

        setValue("opendate", new Date());
        this.getView().setVisible(Boolean.FALSE, new String[]{"defaultcurrency"});
        this.setValue("accountproperty", 183705600155241472L);
    }

    /**
     * Looks for a bos_user whose entry department equals the funds org, preferring the current
     * user when they belong to it and otherwise taking any user of that department from the cache.
     * Admin is set to the result, which is null when no user matches. Nothing changes when the org
     * is empty.
     */
    private void setDefaultAdmin() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null == org) {
            return;
        }
        Long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("entryentity.dpt", "=", org.getPkValue());
        DynamicObject user =
                        BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{filter, new QFilter("id", "=", userId)});
        if (user == null) {
            user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{filter});
        }
        this.setValue("admin", user);
    }

    /**
     * 币种变化时的处理
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, and only changes to currency are handled
        // here.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        if ("currency".equals(propName)) {
            currencyChange(propValue);
        }
    }

    /**
     * With exactly one currency, that currency becomes the default currency, the field is hidden
     * and isbycurrency is set to "1". With zero or several, the default is cleared and the field
     * is shown so the user picks one, and the flag becomes "0". For example, choosing two
     * currencies clears the default and offers a picker limited to those two.
     */
    protected void currencyChange(Object propValue) {
        DynamicObjectCollection props = (DynamicObjectCollection) propValue;
        if (props.size() == 1) {
            // Runs exactly once, since the collection holds one entry.
            for (DynamicObject currency : props) {
                this.setValue("defaultcurrency", ((DataEntityBase) currency.get("fbasedataid")).getPkValue());
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"defaultcurrency"});
            this.setValue("isbycurrency", "1");
        } else {
            this.setValue("defaultcurrency", null);
            this.getView().setVisible(Boolean.TRUE, new String[]{"defaultcurrency"});
            this.setValue("isbycurrency", "0");
        }
        setCurrencyName(props);
    }

    /**
     * Joins the locale names of the chosen currencies with commas, in collection order, into
     * currencyname. For example, names A and B give "A,B", and an empty selection gives an empty
     * string.
     */
    private void setCurrencyName(DynamicObjectCollection props) {
        StringBuilder currencyStr = new StringBuilder(20);
        for (DynamicObject currency : props) {
            if (currencyStr.length() == 0) {
                currencyStr.append(currency.getDynamicObject("fbasedataid")
                        .getLocaleString("name").getLocaleValue());
            } else {
                currencyStr.append(',');
                currencyStr.append(currency.getDynamicObject("fbasedataid")
                        .getLocaleString("name").getLocaleValue());
            }
        }
        this.setValue("currencyname", currencyStr.toString());
    }

    /**
     * Saving is started through invokeOperation from this handler. An empty opening org shows a
     * tip and stops the save. When OrgHelper finds an accounting org for the funds org and its key
     * differs from the opening org's key, a confirmation with callback id saveCallBack is shown.
     * When no accounting org is found or the keys match, the save runs directly.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if ("btn_save".equals(c.getKey())) {
            DynamicObject org =(DynamicObject)this.getModel().getValue("org");
            DynamicObject openorg =(DynamicObject)this.getModel().getValue("openorg");
            if(openorg ==null){
                getView().showTipNotification(ResManager.loadKDString("历史数据没有维护开户组织，请联系管理员进行数据升级。", "AccountCashEdit_0", "fi-cas-formplugin", new Object[0]));
                return;
            }
            DynamicObject accountOrg = OrgHelper.getAccountOrgByFundsOrg(org);
            if(accountOrg !=null&& !accountOrg.getPkValue().equals(openorg.getPkValue())){
                ConfirmCallBackListener confirmCallBackListener=new ConfirmCallBackListener("saveCallBack",this);
                this.getView().showConfirm(ResManager.loadKDString("是否跨法人开户？确定继续保存，取消请修改开户公司选项。", "AccountCashEdit_1", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel,confirmCallBackListener);
            }else {
                this.getView().invokeOperation("save");
            }

        }
    }
    /**
     * Saves only for the saveCallBack id and only when the OK button, reported as the result value
     * "Yes", was chosen. Cancel leaves the form open so the opening org can be changed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if("saveCallBack".equals(messageBoxClosedEvent.getCallBackId()) && "Yes".equals(messageBoxClosedEvent.getResultValue())){
            this.getView().invokeOperation("save");
        }
    }
}
