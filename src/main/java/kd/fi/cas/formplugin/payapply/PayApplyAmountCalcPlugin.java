/*
 * Keeps the pay-info rows of a payment application consistent as the user edits them, and totals
 * their amounts into the header. propertyChanged dispatches on the changed field. Changing the
 * payer account fills the bank, channel and default currency. Changing a currency recomputes the
 * foreign-currency flag and its exchange fields, and changing an amount or rate recomputes the
 * row's pay amount and then the header total. Two selector listeners narrow the account and
 * currency lists before they open. The account listener stores the row it opened on in the page
 * cache, and propertyChanged reads that row back, so selection and change handling are tied
 * together.
 */
package kd.fi.cas.formplugin.payapply;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayApplyAmountCalcPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key for the pay-info row index on which the payer-account selector was last
     * opened; written by setPayerAccBankListener and read by isChangeRow.
     */
    private final static String KEY_PAYACCTCLOSEACTION = "KEY_PAYACCTCLOSEACTION";

    /**
     * 为 true 时跳过下一次属性值改变的处理
     */
    private boolean isSkipPropChange = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.setPayerAccBankListener();
        this.setPayerCurrencyListener();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The flag is consumed: one skipped event resets it, so only a single change is ignored.
        if (this.isSkipPropChange) {
            this.isSkipPropChange = false;
            return;
        }
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        // The account branch runs only for the row whose selector was opened. For example, if the
        // selector was opened on row 2, the cache holds "2", so a change on row 2 is handled and a
        // change on row 0 is not.
        if ("entry_payeraccbank".equals(fieldKey) && isChangeRow(rowIndex)) {
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            DynamicObject settleMentType = (DynamicObject) this.getModel().getValue("entry_settlementtype",rowIndex);
            // The old pay currency is cleared first, so a currency picked for the previous account
            // does not stay on the row when the new account has no default currency.
            this.getModel().setValue("entry_paycurrency", null, rowIndex);
            PaymentChannelHelper.initPaymentChannel(rowIndex,null,newValue,this.getView());
            // Without a settlement type or with the account removed, the row's account, bank and
            // channel are all emptied together, so no partial account data remains.
            if(EmptyUtil.isEmpty(settleMentType)||EmptyUtil.isEmpty(newValue)) {
                this.getModel().setValue("entry_payeraccbank", null, rowIndex);
                this.getModel().setValue("entry_payerbank", null, rowIndex);
                this.getModel().setValue("entry_paymentchannel", null, rowIndex);
                return;
            }
            DynamicObject bank = (DynamicObject) newValue.get("bank");
            String defChannel = PayApplyEntryEdit.getPaymentChannelValue((ComboEdit) this.getControl("entry_paymentchannel"), newValue, getModel(), rowIndex);
            this.getModel().setValue("entry_paymentchannel", defChannel, rowIndex);
            this.getModel().setValue("entry_payerbank", bank, rowIndex);

            DynamicObject defaultCurrency = newValue.getDynamicObject("defaultcurrency");
            // The helper setValue writes the default currency by its primary key; the
            // entry_paycurrency branch below reacts to that field.
            this.setValue("entry_paycurrency", defaultCurrency,rowIndex);
        }
        if ("entry_paycurrency".equals(fieldKey)) {
            this.setDiffPay(rowIndex);
        }
        if ("entry_payeetype".equals(fieldKey)||"entry_payeename".equals(fieldKey)) {
            model.setValue("entry_draftbill", null, rowIndex);
        }

        // Any change to the payee amount, rate or quotation recomputes the row's pay amount from
        // all three, rounded to the pay currency's amtprecision.
        if ("entry_payeeamount".equals(fieldKey) || "entry_exchangerate".equals(fieldKey) ||"entry_quotation".equals(fieldKey)) {

            BigDecimal payeeAmount = (BigDecimal) getValue("entry_payeeamount",rowIndex);
            BigDecimal exchangeRate = (BigDecimal) getValue("entry_exchangerate",rowIndex);
            DynamicObject payCurrency = getDynamicObject("entry_paycurrency",rowIndex);
            // An empty quotation is passed to QuotationHelper as "0".
            String quotation = "0";
            if (getValue("entry_quotation",rowIndex) != null) {
                quotation = (String) getValue("entry_quotation",rowIndex);
            }
            if (payCurrency != null) {
                setValue("entry_payamount", QuotationHelper.callToCurrency(
                        payeeAmount, exchangeRate, quotation, payCurrency.getInt("amtprecision")),rowIndex);
            } else {
                // With no pay currency there is no precision to round to, so the pay amount is
                // cleared instead of computed.
                setValue("entry_payamount", null, rowIndex);
            }
        }
        if ("entry_payamount".equals(fieldKey)) {
            // The header total is summed over every pay-info row, not only the changed one, so it
            // stays right after a row is edited. For example, rows of 100 and 50.50 give 150.50;
            // with no rows, orElse yields zero.
            BigDecimal totalAmt = model.getEntryEntity("cas_payinfo").stream()
                    .map(o -> o.getBigDecimal("entry_payamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            setValue("payamount",totalAmt);
        }
        //收款币种变化时刷新各付款行的异币种标识
        if (fieldKey.equals("payeecurrency")) {
            DynamicObjectCollection entryList = this.getModel().getEntryEntity("cas_payinfo");
            for (int i = 0; i < entryList.size(); i++) {
                setDiffPay(i);
            }
        }
    }

    /**
     * True only when the cached row string is present and parses to the given index; with nothing
     * cached, no row matches.
     */
    private boolean isChangeRow(int rowIndex){
        String row = this.getPageCache().get(KEY_PAYACCTCLOSEACTION);
        if (!EmptyUtil.isEmpty(row)&&Integer.parseInt(row)==rowIndex) {
            return true;
        }
        return false;
    }
    /**
     * The row is foreign-currency only when both the row's pay currency and the header payee
     * currency are set and their primary keys differ. When a currency is still missing, the row
     * counts as same-currency.
     */
    private void setDiffPay(int row) {
        DynamicObject payCurrency = this.getDynamicObject("entry_paycurrency",row);
        DynamicObject payeeCurrency = this.getDynamicObject("payeecurrency");
        Boolean currIsDiffPay = payCurrency != null && payeeCurrency != null && !payCurrency.getPkValue().equals(payeeCurrency.getPkValue());
        Boolean prevIsDiffPay = (Boolean)this.getValue("entry_isdiffcur",row);
        this.setValue("entry_isdiffcur", currIsDiffPay,row);
        // Exchange fields are filled only on the switch from same-currency to foreign-currency. A
        // row that stays foreign-currency keeps whatever table and date the user set. A row that
        // becomes or stays same-currency has both cleared.
        if (currIsDiffPay && !prevIsDiffPay) {
            DynamicObject payOrg = (DynamicObject)this.getModel().getValue("payorg");
            // The exchange-rate table comes from the header pay organization's settings, looked up
            // by its primary key.
            DynamicObject exrateTable = SystemStatusCtrolHelper.getExrateTable((Long)payOrg.getPkValue());
            if (this.getValue("entry_exratetable",row) == null) {
                // The flag is raised around the write so that propertyChanged returns early for
                // any change event raised during it, and then dropped so later edits are handled.
                this.isSkipPropChange = true;
                this.setValue("entry_exratetable", exrateTable,row);
                this.isSkipPropChange = false;
            }

            if (this.getValue("entry_exratedate",row) == null) {
                this.isSkipPropChange = true;
                // The rate date defaults to the current moment, but only when the row has none.
                this.setValue("entry_exratedate", new Date(),row);
                this.isSkipPropChange = false;
            }
        } else if (!currIsDiffPay) {
            this.setValue("entry_exratetable", null,row);
            this.setValue("entry_exratedate", null,row);
        }
    }

    private void setPayerCurrencyListener() {
        // Before the pay-currency selector opens, the row must have a payer account, or the
        // selector is cancelled with a tip.
        BasedataEdit payCurrencyEdit = this.getControl("entry_paycurrency");
        IDataModel model = this.getModel();
        payCurrencyEdit.addBeforeF7SelectListener(evt -> {
            int row = evt.getRow();
            DynamicObject payAcct = (DynamicObject)model.getValue("entry_payeraccbank",row);
            if (EmptyUtil.isEmpty(payAcct)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款账号", "PayApplyEntryEdit_9", "fi-cas-formplugin",new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection currencyList = payAcct.getDynamicObjectCollection("currency");
            // The account's multi-select currency field holds link rows; each row's fbasedataid is
            // the currency, and its id feeds the in-filter, so only the account's own currencies
            // are listed.
            Object[] currencyIdArr = currencyList.stream().map((o) -> o.getDynamicObject("fbasedataid").getLong("id")).toArray();
            QFilter qFilter = new QFilter("id", "in", currencyIdArr);
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            parameter.getListFilterParameter().setFilter(qFilter);
        });
    }
    private void setPayerAccBankListener() {
        // Before the payer-account selector opens, both the header pay organization and the
        // settlement type are required; otherwise it is cancelled with a tip.
        BasedataEdit payerAccBankBillEdit = this.getControl("entry_payeraccbank");
        IDataModel model = this.getModel();
        payerAccBankBillEdit.addBeforeF7SelectListener(evt -> {
            int row = evt.getRow();
            DynamicObject payOrg = (DynamicObject)model.getValue("payorg");
            int index = model.getEntryCurrentRowIndex("cas_payinfo");
            // The settlement type is read from the entry's current row, while the row stored in
            // the cache below is the one reported by the event.
            DynamicObject settleMentType = (DynamicObject)model.getValue("entry_settlementtype",index);
            if (!EmptyUtil.isEmpty(payOrg) && !EmptyUtil.isEmpty(settleMentType)) {
                String settleType = settleMentType.getString("settlementtype");
                ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
                // Only accounts in the normal, freeze, closing or changing states are listed. A
                // cash settlement type also requires the account to allow cash, and a virtual one
                // requires a virtual account.
                QFilter qFilter = new QFilter("acctstatus", "in", new String[]{"normal", "freeze", "closing","changing"});
                if (SettleMentTypeEnum.MONEY.getValue().equals(settleType)) {
                    qFilter.and(new QFilter("settlementtype.fbasedataid.settlementtype", "=", SettleMentTypeEnum.MONEY.getValue()));
                }
                if (SettleMentTypeEnum.VIRTUAL.getValue().equals(settleType)) {
                    qFilter.and(new QFilter("isvirtual", "=", "1"));
                }
                parameter.getListFilterParameter().setFilter(qFilter);
                // The row is stored in the page cache only when the selector is allowed to open;
                // isChangeRow compares the next account change against this row.
                this.getPageCache().put(KEY_PAYACCTCLOSEACTION,String.valueOf(row));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写付款组织、结算方式", "PayApplyEntryEdit_1", "fi-cas-formplugin",new Object[0]));
                evt.setCancel(true);
            }
        });
    }
    public void setValueIfAbsent(String key, Object value) {
        // The value is written only when CasHelper.isEmpty reports the current header value as
        // empty, so a value the user entered is kept.
        if (CasHelper.isEmpty(this.getModel().getValue(key))){
            this.setValue(key,value);
        }
    }

    public void setValueIfAbsent(String key, Object value, int index) {
        if (CasHelper.isEmpty(this.getModel().getValue(key,index))){
            this.setValue(key,value,index);
        }
    }

    public void setValue(String key, Object value) {
        // A DynamicObject is written by its primary key rather than as the object; any other
        // value, including null, is written unchanged.
        if (value instanceof DynamicObject){
            DynamicObject dy = (DynamicObject) value;
            this.getModel().setValue(key,dy.getPkValue());
        }else {
            this.getModel().setValue(key,value);
        }
    }

    public void setValue(String key, Object value, int rowIndex) {
        if (value instanceof DynamicObject){
            DynamicObject dy = (DynamicObject) value;
            this.getModel().setValue(key,dy.getPkValue(),rowIndex);
        }else {
            this.getModel().setValue(key,value,rowIndex);
        }
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) this.getModel().getValue(key);
    }

    public DynamicObject getDynamicObject(String key,int rowIndex) {
        return (DynamicObject) this.getModel().getValue(key,rowIndex);
    }

    public Long getPk(String key){
        DynamicObject basedata = getDynamicObject(key);
        // Returns null for an empty field, and otherwise casts the primary key to Long.
        return basedata==null?null:(Long) basedata.getPkValue();
    }
    public Long getPk(String key,int i){
        DynamicObject basedata = getDynamicObject(key,i);
        return basedata==null?null:(Long) basedata.getPkValue();
    }

    public BigDecimal getBigDecimal(String key) {
        return (BigDecimal) this.getModel().getValue(key);
    }

    public BigDecimal getBigDecimal(String key,int rowIndex) {
        return (BigDecimal) this.getModel().getValue(key,rowIndex);
    }

    public String getString(String key) {
        return (String) this.getModel().getValue(key);
    }

    public Object getValue(String key) { return this.getModel().getValue(key); }
    public Object getValue(String key,int rowindex) { return this.getModel().getValue(key,rowindex); }

}
