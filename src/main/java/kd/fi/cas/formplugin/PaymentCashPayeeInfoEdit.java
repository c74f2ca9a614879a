/*
 * Keeps a payment bill's payee bank-name controls in line with whether the payee uses a cash
 * account, which PayeeInfoHelper decides from settlement type, payee id and payee type. Visibility
 * is recomputed after data binding and whenever the payee type changes. A settlement-type change
 * that crosses between cash and non-cash clears the payee account fields when the cash side uses a
 * cash account. Both paths act only when the bill type is a payment bill.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.fi.cas.business.util.PayeeInfoHelper;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单收款人现金账户信息处理
 */
public class PaymentCashPayeeInfoEdit extends BillEditPlugin {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.processPayeeInfo();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        if (newValue == oldValue) {
            return;
        }
        switch (key){
            case "settletype":
                // 结算方式修改
                DynamicObject billType = getDynamicObject("billtype");
                if (PayeeInfoHelper.isPaymentBill(billType)) {
                    // 付款单配置
                    DynamicObject oldSettleType = (DynamicObject) oldValue;
                    DynamicObject newSettleType = (DynamicObject) newValue;
                    boolean oldIsCash = BaseDataHelper.isSettleTypeCash(oldSettleType);
                    boolean newIsCash = BaseDataHelper.isSettleTypeCash(newSettleType);
                    // 新旧结算方式都是银行或现金,不管
                    if (oldIsCash && newIsCash || (!oldIsCash && !newIsCash)) {
                        break;
                    }
                    // 新旧结算方式任一使用现金账户时清空收款人账户信息
                    long payeeId = EmptyUtil.isNoEmpty(this.getValue("payee")) ? Long.parseLong(this.getValue("payee").toString()) : 0;
                    String payeeType = (String) this.getValue("payeetype");
                    // Clears when either the new or the old settlement is cash and uses a cash
                    // account for this payee; for example, bank to cash with a cash-account payee
                    // clears the fields.
                    if (newIsCash && PayeeInfoHelper.useCashAccount(newSettleType, payeeId, payeeType)
                            || ((oldIsCash && PayeeInfoHelper.useCashAccount(oldSettleType, payeeId, payeeType)))) {
                        this.clearPayeeValue();
                    }
                }
                break;
            case "payeetype":
                // 收款方类型修改
                this.processPayeeInfo();
                break;
            default:
                break;
        }
    }


    /**
     * 处理收款人信息
     */
    private void processPayeeInfo() {
        // 单据类型
        DynamicObject billType = getDynamicObject("billtype");
        if (PayeeInfoHelper.isPaymentBill(billType)) {
            // 是否现金账户
            boolean isCash = PayeeInfoHelper.useCashAccount((DynamicObject) this.getValue("settletype"), EmptyUtil.isNoEmpty(this.getValue("payee")) ? Long.parseLong(this.getValue("payee").toString()) : 0, (String) this.getValue("payeetype"));
            // Bank-name controls are hidden for a cash account and shown otherwise.
            this.getView().setVisible(!isCash, new String[]{"payeebanknamev", "payeebanknamelb"});
        }
    }

    /**
     * 清空收款人账户相关值
     */
    private void clearPayeeValue() {
        // The label is a control rather than a model field, so its text is reset on its own, apart
        // from the setValue calls below.
        Label payeebanknumvLable = this.getControl("payeebanknumv");
        payeebanknumvLable.setText("");
        this.setValue("payeeaccformid", null);
        this.setValue("payeeacctbank", null);
        this.setValue("payeebanknum", null);
        this.setValue("payeebank", null);
        this.setValue("payeebankname", null);
        this.setValue("recbanknumber", null);
    }
}
