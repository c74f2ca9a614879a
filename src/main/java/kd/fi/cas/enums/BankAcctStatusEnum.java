/*
 * Holds the stored string code for a bank account status; only the closed status is defined, read
 * through getValue.
 */
package kd.fi.cas.enums;

/**
 * 银行账户状态
 */
public enum BankAcctStatusEnum {
    /**
     * 已销户
     */
    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
