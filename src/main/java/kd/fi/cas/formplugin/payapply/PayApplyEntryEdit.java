package kd.fi.cas.formplugin.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * 付款申请分录编辑
 */
public class PayApplyEntryEdit {

    /**
     * 默认付款渠道：with a payer account and a row settle type that is empty or bank collection, online bank for an
     * online-bank account, else the bank-enterprise link for such an account, else the counter; the counter otherwise.
     */
    public static String getPaymentChannelValue(ComboEdit channelCombo, DynamicObject payerAcct, IDataModel model, int rowIndex) {
        DynamicObject settleType = (DynamicObject) model.getValue("entry_settlementtype", rowIndex);
        // An empty settle type counts as bank collection. Online bank wins when the account has
        // both flags.
        if (payerAcct != null && (settleType == null
                || SettleMentTypeEnum.COLLECT.getValue().equals(settleType.getString("settlementtype")))) {
            if (payerAcct.getBoolean("isopenbank")) {
                return PaymentChannelEnum.ONLINEBANK.getValue();
            }
            if (payerAcct.getBoolean("issetbankinterface")) {
                return PaymentChannelEnum.BEI.getValue();
            }
        }
        // This is also the result with no payer account, or with a settle type other than empty or
        // bank collection.
        return PaymentChannelEnum.COUNTER.getValue();
    }
}
