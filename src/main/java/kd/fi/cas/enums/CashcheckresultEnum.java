/*
 * Gives the stored code "0" of the cash check result that marks an item as still waiting to be
 * counted.
 */
package kd.fi.cas.enums;

/**
 * 现金盘点结果
 */
public enum CashcheckresultEnum {
    /**
     * 待盘点
     */
    FOR_INVENTORY("0");

    private final String value;

    CashcheckresultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
