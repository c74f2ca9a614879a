package kd.fi.cas.consts;

/**
 * 单据类型 (bos_billtype)
 */
public class BillTypeConstants {
    /**
     * 付款单：综合付款
     */
    public static final Long PAYBILL_SYN = 1001L;
    /**
     * 付款单：现金付款
     */
    public static final Long PAYBILL_CASH = 1002L;
    /**
     * 付款单：数字人民币付款
     */
    public static final Long PAYBILL_DCEP = 1003L;
    /**
     * 付款单：跨境付款
     */
    public static final Long PAYBILL_SPAN = 1004L;
}
