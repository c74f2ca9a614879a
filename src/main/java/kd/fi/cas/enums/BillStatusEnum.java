/*
 * Maps four bill statuses (audited, paid, refunded, ticket returned) to the one-letter codes
 * stored in the billstatus field; compare field values with getValue.
 */
package kd.fi.cas.enums;

/**
 * 单据状态 (billstatus)
 */
public enum BillStatusEnum {
    /**
     * 已审核
     */
    AUDIT("C"),
    /**
     * 已付款
     */
    PAY("D"),
    /**
     * 已退款
     */
    REFUND("F"),
    /**
     * 已退票
     */
    RENOTE("G");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
