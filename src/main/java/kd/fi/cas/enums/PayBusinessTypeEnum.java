/*
 * Maps the digital RMB business types (transfer, tail-difference self-balancing and quota
 * transfer) to stored codes equal to their constant names.
 */
package kd.fi.cas.enums;

/**
 * 数字人民币业务类型
 */
public enum PayBusinessTypeEnum {
    /**
     * 划拨
     */
    WALLETTRANSFER("WALLETTRANSFER"),
    /**
     * 尾差自平
     */
    WALLETESSAY("WALLETESSAY"),
    /**
     * 额度划拨
     */
    WALLETUP("WALLETUP");

    private final String value;

    PayBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
