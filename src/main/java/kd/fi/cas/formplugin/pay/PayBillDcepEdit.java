/*
 * Drives the edit form of a payment bill that moves funds between a settlement account and its
 * linked digital RMB account. On new data it sets a default business type and a digital RMB
 * settlement type, then copies the org into the payee fields and derives the payee account. Later
 * edits to org, business type or payer account re-run the same syncs through propertyChanged.
 * synAcctBankInfo chooses the counterpart account by business type and fills the payee fields
 * through setRecInfo. The clear and fill helpers end by refreshing the read-only labels that
 * mirror those fields.
 */
package kd.fi.cas.formplugin.pay;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.PaymentPayeeInfo;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

public class PayBillDcepEdit extends BillEditPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit settleType = this.getControl("settletype");
        // Registering this plugin as the listener routes the settletype lookup through
        // beforeF7Select below.
        settleType.addBeforeF7SelectListener(this);

        addClickListeners("changepayer", "changepayee", "flex_baseinfo");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置默认业务类型。
        this.setValue("businesstype", PayBusinessTypeEnum.WALLETUP.getValue());
        // Order matters: synPay2Rec clears the payee account fields, so synAcctBankInfo must run
        // after it to fill them again for the default business type.
        this.initSettleType();
        this.synPay2Rec();
        this.synAcctBankInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Restricts the business type choices on the form to the two wallet types handled in
        // synAcctBankInfo.
        PaymentBillPluginHelper.initBusinessType(this.getView(), new String[] { PayBusinessTypeEnum.WALLETUP.getValue(), PayBusinessTypeEnum.WALLETESSAY.getValue() });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // An org change makes the org the new payee, while a business type or payer account change
        // recomputes the counterpart account and institution fields.
        switch (key) {
            case "org":
                synPay2Rec();
                break;
            case "businesstype":
                synAcctBankInfo();
                break;
            case "payeracctbank":
                synAcctBankInfo();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.click(evt);

        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "changepayer":
                // fall through
            case "changepayee":
                // Both change buttons are blocked while no business type is chosen, because the
                // payer and payee accounts are derived from it; cancelling the event stops the
                // click.
                String businessType = this.getString("businesstype");
                if (EmptyUtil.isEmpty(businessType)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择业务类型。", "PayBillCashPlugin_0", "fi-cas-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化结算方式。
     */
    private void initSettleType() {
        DynamicObject settleType = DcepConverHelper.getDcepSettleType();
        // If no settlement type is found, the field keeps whatever value it had.
        if (EmptyUtil.isNoEmpty(settleType)) {
            this.setValue("settletype", settleType.getPkValue());
        }
    }

    /**
     * 同步付款方与收款方基本信息。
     */
    private void synPay2Rec() {
        DynamicObject org = this.getDynamicObject("org");

        if (EmptyUtil.isNoEmpty(org)) {
            // The payee is the bill's own org, and payeeformid is copied from the payee type
            // field.
            this.setValue("payee", org.getPkValue());
            this.setValue("payeename", org.getLocaleString("name").getLocaleValue());
            this.setValue("payeeformid", this.getString("payeetype"));
            setPayeeInfo4Lb();
            // Any payee account left from the previous org is cleared here, and the label mirrors
            // are refreshed as part of the clear.
            clearPayeeAccValue();
        }
    }

    private void setPayeeInfo4Lb(){
        this.setValue("payeenamev", this.getValue("payeename"));
    }

    /**
     * 清空收款方银行账号相关字段。
     */
    private void clearPayeeAccValue() {
        Object value = null;

        this.setValue("payeeaccformid", value);
        this.setValue("payeeacctbank", value);
        this.setValue("payeebanknum", value);
        this.setValue("payeebankname", value);

        this.setValue("payeebank", value);
        this.setValue("payeebankname", value);
        this.setValue("payeenumber", value);

        this.setValue("recbanknumber", value);
        this.setValue("recaccbankname", value);

        this.setValue("reccountry", value);
        this.setValue("recprovince", value);
        this.setValue("reccity", value);

        this.setValue("institutioncode", value);
        this.setValue("institutionname", value);

        // Refreshing the labels after the clear makes them show empty values instead of the old
        // account.
        setPayeeAcctInfo4Lb();
    }

    /**
     * Copies the payee account fields into display labels; the account number goes through
     * StringUtils.splitString with group size 4 and a space separator.
     */
    private void setPayeeAcctInfo4Lb(){
        ((Label) this.getControl("payeebanknumv")).setText(StringUtils.splitString(this.getString("payeebanknum"), 4, " "));
        ((Label) this.getControl("payeebanknamev")).setText(this.getString("payeebankname"));
        ((Label) this.getControl("recaccbanknamev")).setText(this.getString("recaccbankname"));
        ((Label) this.getControl("recbanknumberv")).setText(this.getString("recbanknumber"));
    }

    private void synAcctBankInfo() {
        String businessType = (String) this.getValue("businesstype");

        // 初始化清空收款方、付款方账户信息。
        if (EmptyUtil.isEmpty(businessType)) {
            // With no business type, neither branch below matches, so only the labels are
            // refreshed after both sides are cleared.
            this.clearPayeeAccValue();
            this.clearPayAccValue();
        }

        // 付款账户为非数字人民币账户时，以其关联的数字人民币账户作为收款方
        if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
            // For a top-up, the payer must be an ordinary account, and the filter finds a normal
            // digital account whose related settlement accounts include the payer. An empty payer
            // or a payer that is itself digital clears the payer side.
            this.clearPayeeAccValue();
            DynamicObject payAccBank = (DynamicObject) this.getValue("payeracctbank");

            if (EmptyUtil.isNoEmpty(payAccBank) && !payAccBank.getBoolean("iselecpayment")) {
                Object pkValue = payAccBank.getPkValue();
                QFilter bdFilter = new QFilter("iselecpayment", "=", "1");
                bdFilter.and("relatedsettleacct.fbasedataid.id", "=", pkValue);
                bdFilter.and("acctstatus", "=", "normal");

                this.setRecInfo(bdFilter);

                // In this case the institution code and name come from the payer account.
                String institutioncode = DcepConverHelper.getInstitutionCode(payAccBank);
                this.setValue("institutioncode", institutioncode);
                String institutionName = DcepConverHelper.getInstitutionName(payAccBank);
                this.setValue("institutionname", institutionName);
            } else {
                this.clearPayAccValue();
            }

        } else if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {
            // Because && binds tighter than ||, the test below reads as "payer is non-digital, or
            // payer is empty". Only a digital payer account keeps the payer side.
            this.clearPayeeAccValue();
            DynamicObject payAccBank = (DynamicObject) this.getValue("payeracctbank");

            if (EmptyUtil.isNoEmpty(payAccBank) && !payAccBank.getBoolean("iselecpayment") || EmptyUtil.isEmpty(payAccBank)) {
                this.clearPayAccValue();
            } else {
                DynamicObjectCollection relatedsettleacct = payAccBank.getDynamicObjectCollection("relatedsettleacct");
                // Collects the ids of the settlement accounts linked to the digital payer. The
                // payee is auto-filled only when there is exactly one, and only if that account is
                // non-digital and normal; with zero or several links the payee stays cleared.
                List<Object> settleAcctIds = relatedsettleacct.stream().map(o -> o.get("fbasedataid_id")).collect(Collectors.toList());

                if (settleAcctIds.size() == 1) {
                    QFilter bdFilter = new QFilter("id", "=", settleAcctIds.get(0));
                    bdFilter.and("iselecpayment", "=", "0");
                    bdFilter.and("acctstatus", "=", "normal");
                    setRecInfo(bdFilter);
                }

                // Here the institution comes from the payee account, loaded with just its bank
                // field. If no payee was found, the institution fields stay cleared by
                // clearPayeeAccValue.
                Object recBank = this.getValue("payeeacctbank");
                if(EmptyUtil.isNoEmpty(recBank)){
                    DynamicObject dcepAccount = BusinessDataServiceHelper.loadSingleFromCache(recBank, "bd_accountbanks", "bank");

                    String institutioncode = DcepConverHelper.getInstitutionCode(dcepAccount);
                    this.setValue("institutioncode", institutioncode);
                    String institutionName = DcepConverHelper.getInstitutionName(dcepAccount);
                    this.setValue("institutionname", institutionName);
                }
            }
        }

        // Runs on every path, so the payee labels always match the model after a sync.
        this.setPayeeAcctInfo4Lb();
    }

    private void clearPayAccValue() {
        // Institution fields are cleared with the payer because the top-up case derives them from
        // the payer account.
        this.setValue("payeracctbank", null);
        this.setValue("payerbank", null);
        this.setValue("institutioncode", null);
        this.setValue("institutionname", null);

        this.setPayerInfo4Lb();
    }

    private void setRecInfo(QFilter bdFilter) {
        // Reads the org straight from the model and calls getLong on it, so an org must be set
        // before this runs.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 设置账户可见性过滤
        QFilter accountAuthAssignFilter = AccountBankHelper.getAccountBankFilterByOrg(Long.valueOf(org.getLong("id")));
        // Adds the account-visibility filter for the org, so only accounts assigned to that org
        // can be chosen as payee.
        bdFilter.and(accountAuthAssignFilter);

        // Loads one account matching every filter. If none matches, the payee fields are left as
        // the caller cleared them.
        DynamicObject dcepAccount = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,bankaccountnumber,bank,openorg,acctname", bdFilter.toArray());
        if (EmptyUtil.isNoEmpty(dcepAccount)) {
            this.setValue("payeeaccformid", "bd_accountbanks");
            this.setValue("payeeacctbank", dcepAccount.getPkValue());

            // PaymentPayeeInfo converts the account record into the number, bank, name and
            // location values written to the payee fields below.
            PaymentPayeeInfo paymentPayeeInfo = PaymentPayeeInfo.createByAccountBank(dcepAccount);
            this.setValue("payeebanknum", paymentPayeeInfo.getAccountNumber());
            this.setValue("payeebankname", paymentPayeeInfo.getPayeeBankName());

            this.setValue("recbanknumber", paymentPayeeInfo.getBankNumber());
            this.setValue("recaccbankname", paymentPayeeInfo.getPayeeRecName());

            this.setValue("reccountry", paymentPayeeInfo.getCountryId());
            this.setValue("recprovince", paymentPayeeInfo.getProvince());
            this.setValue("reccity", paymentPayeeInfo.getCity());
        }
    }

    private void setPayerInfo4Lb() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org, nothing is updated, including the payer labels.
        if (org == null) {
            return;
        }

        this.getModel().setValue("orgv", CasHelper.getLocalValue(org, "name"));

        DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
        // The label shows an empty string when there is no payer account, and otherwise the number
        // grouped by 4 like the payee number.
        String v_payerbanknum = EmptyUtil.isEmpty(payerAcctBank) ? "" : StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"), 4, " ");
        ((Label) this.getControl("payerbanknumv")).setText(v_payerbanknum);

        DynamicObject payerBank = (DynamicObject) this.getModel().getValue("payerbank");
        String v_payerbankname = "";
        if (payerBank != null) {
            v_payerbankname = CasHelper.getLocalValue(payerBank, "name");
        }
        ((Label) this.getControl("payerbanknamev")).setText(v_payerbankname);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        // 设置结算方式过滤性。
        if ("settletype".equals(propName)) {
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            // The filter is appended to the list's existing filters, so the lookup only offers
            // enabled settlement types of the digital RMB kind.
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and("settlementtype", "=", SettleMentTypeEnum.DCEP.getValue());
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }
}
