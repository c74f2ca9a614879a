/*
 * Maps the bank bill status for a failed transaction to its stored code, read through getValue.
 */
package kd.fi.cas.enums;

/**
 * 银行单据状态
 */
public enum BeBillStatusEnum {
    /**
     * 交易失败
     */
    TF("TF");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
