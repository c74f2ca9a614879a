/*
 * Maps the payment channels (online banking, bank-enterprise direct link and counter) to stored
 * codes that equal the constant names.
 */
package kd.fi.cas.enums;

/**
 * 付款渠道
 */
public enum PaymentChannelEnum {
    /**
     * 网银
     */
    ONLINEBANK("ONLINEBANK"),
    /**
     * 银企直连
     */
    BEI("BEI"),
    /**
     * 柜台
     */
    COUNTER("COUNTER");

    private final String value;

    PaymentChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
