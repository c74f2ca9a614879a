/*
 * Payee information form that decides from its parent bill whether the payee is paid from a cash
 * account. init checks whether the parent is a payment bill and what its settlement type says. It
 * records the outcome in the page cache as "1" or "0" and swaps the visible fields between the
 * cash account picker and the bank number and name. The payee and picker change handlers read that
 * cached flag through isCash, so init has to run first. They keep payeeacctcash holding the picked
 * account's key and clear both bank account fields whenever a cash account is set.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.util.PayeeInfoHelper;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款人信息
 *
 */
public class CashPayeeInfoEdit extends DynamicFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(CashPayeeInfoEdit.class);
    private static final String ID = "id";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The cash account picker starts hidden; init shows it only when the parent bill is a cash
        // payment.
        this.getView().setVisible(Boolean.FALSE, new String[]{"payeeacctcashf7"});
        this.init();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Reference comparison: both null returns, but equal values held in distinct objects still
        // run the handlers.
        if(newValue == oldValue) {
            return;
        }
        switch (key){
            case "payee":
                this.payeeChange((DynamicObject) newValue);
                break;
            case "payeeacctcashf7":
                payeeAcctCashF7Changed((DynamicObject)newValue);
                break;
        }
    }

    // 收款人修改时，如果非现金结算，将“支持账户现金”字段置空
    private void payeeChange(DynamicObject  payee){
        // 重新判断是否现金结算
        this.init();
        // init has just refreshed the cached cash flag for the new payee; the old cash account is
        // dropped before a default is chosen.
        this.setValue("payeeacctcashf7", null);
        if(this.isCash()) {
            if (EmptyUtil.isNoEmpty(payee)) {
                // The default account is looked up by payee id with type "payee"; when one is
                // found its key goes into payeeacctcash and the bank fields are cleared, so only
                // the cash account remains.
                this.setValue("payeeacctcashf7",
                        AccountCashHelper.getDefaultAccountcash(payee.getLong(ID),
                                "payee"));
                DynamicObject acctCash = this.getDynamicObject("payeeacctcashf7");
                if (EmptyUtil.isNoEmpty(acctCash)) {
                    this.setValue("payeeacctcash", acctCash.getPkValue());
                    clearBankAccountVal();
                }
            }
        }
    }

    private void payeeAcctCashF7Changed(DynamicObject acctCash){
        // 清空现金账户及银行账户
        this.setValue("payeeacctcash",null);
        this.clearBankAccountVal();
        // The cash fields are refilled only when the cached flag says cash and an account was
        // picked; clearing the picker leaves both kinds of account empty.
        if(this.isCash()) {
            if (EmptyUtil.isNoEmpty(acctCash)) {
                this.setValue("payeeaccformid", "cas_accountcash");
                this.setValue("payeeacctcash", acctCash.getPkValue());
            }
        }
    }

    private void init() {
        // isCash stays false, with visibility untouched, when there is no parent view, the parent
        // lacks billtype or settletype, or the bill is not a payment bill.
        Boolean isCash = Boolean.FALSE;
        // 判断单据类型
        // 1、如果是付款单
        // 2、根据结算方式判断是否启用现金
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        if(parentView != null) {
            IDataModel parentModel = parentView.getModel();
            IDataEntityProperty billTypeProp = parentModel.getProperty("billtype");
            if(billTypeProp != null) {
                DynamicObject billType = (DynamicObject) parentModel.getValue("billtype");
                if (PayeeInfoHelper.isPaymentBill(billType)) {
                    IDataEntityProperty settleTypeProp = parentModel.getProperty("settletype");
                    if(settleTypeProp != null) {
                        DynamicObject settleType = (DynamicObject) parentModel.getValue("settletype");
                        // A missing payee is passed as id 0.
                        isCash =
                                PayeeInfoHelper.useCashAccount(settleType, EmptyUtil.isNoEmpty(this.getDynamicObject("payee")) ? this.getDynamicObject("payee").getLong(ID) : 0,
                                        (String) this.getValue("asstacttype"));
                        view.setVisible(isCash, new String[]{"payeeacctcashf7"});
                        view.setVisible(!isCash, new String[]{"payeebanknum", "payeebankname"});
                        if(isCash) {
                            // The stored account key is copied into the picker and that account's
                            // number is shown in payeebanknum; with no account the field is
                            // cleared.
                            this.setValue("payeeacctcashf7",this.getValue("payeeacctcash"));
                            DynamicObject acctCash = this.getDynamicObject("payeeacctcashf7");
                            if (EmptyUtil.isNoEmpty(acctCash)) {
                                this.setValue("payeebanknum",acctCash.getString("number"));
                            } else {
                                this.setValue("payeebanknum",null);
                            }
                            this.setValue("payeeaccformid", "cas_accountcash");
                            this.clearBankAccountVal();
                        }
                    }
                }
            }
        }
        // Always cached as "1" or "0" so isCash can read it later without rechecking the parent
        // bill.
        this.getPageCache().put("isCash", isCash ? "1" : "0");
    }

    private boolean isCash() {
        String val = this.getPageCache().get("isCash");
        // Returns false when init has not run and nothing is cached.
        return StringUtils.equals(val, "1");
    }

    private void clearBankAccountVal() {
        // Both the bank account value and its picker are cleared.
        this.setValue("payeeacctbank",null);
        this.setValue("payeeacctbankf7",null);
    }


}
