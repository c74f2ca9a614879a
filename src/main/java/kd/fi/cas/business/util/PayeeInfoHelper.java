/*
 * Gives two yes/no checks about payees and bill types on payment bills.
 */
package kd.fi.cas.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 收款人信息工具
 */
public class PayeeInfoHelper {

    /**
     * 是否付款单类型
     */
    public static boolean isPaymentBill(DynamicObject billType) {
        // A null bill type gives false; otherwise it checks whether billformid is "cas_paybill".
        return billType != null && "cas_paybill".equals(billType.getString("billformid"));
    }

    /**
     * 是否使用现金账户：a cash settle type paying an internal company.
     */
    public static boolean useCashAccount(DynamicObject settleType, long payee, String payeeType) {
        // Both parts must hold: the settle type is cash and the payee type is company (bos_org);
        // the payee id is not checked.
        return BaseDataHelper.isSettleTypeCash(settleType) && AsstActTypeEnum.COMPANY.getValue().equals(payeeType);
    }
}
