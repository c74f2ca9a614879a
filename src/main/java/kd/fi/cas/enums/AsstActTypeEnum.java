package kd.fi.cas.enums;

/**
 * 往来类型
 */
public enum AsstActTypeEnum {
    SUPPLIER("bd_supplier"),
    CUSTOMER("bd_customer"),
    COMPANY("bos_org");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
