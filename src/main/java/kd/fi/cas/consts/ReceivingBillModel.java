package kd.fi.cas.consts;

/**
 * 收款单模型
 */
public class ReceivingBillModel {
    /**
     * 付款人类型：付款人所在的实体，或其他
     */
    public static final String[] HEAD_ENUMS_PAYERTYPE = {"bd_customer", "bd_supplier", "bos_user", "bos_org", "other"};

    /**
     * 业务类型
     */
    public static final String[] HEAD_ENUMS_BIZTYPE = {"OtherRec"};
}
