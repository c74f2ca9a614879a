/*
 * Payee and payer kinds. Each constant pairs the entity number that bill fields store with a
 * display name that is looked up in the resource file.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 往来类型
 */
public enum AsstActTypeEnum {
    CUSTOMER("bd_customer", "客户"),
    SUPPLIER("bd_supplier", "供应商"),
    EMPLOYEE("bos_user", "职员"),
    COMPANY("bos_org", "公司"),
    OTHER("other", "其他");

    /**
     * The text compared with stored type fields, for example payeetype on payment bills.
     */
    private final String value;
    private final String name;

    AsstActTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The resource key is "AsstActTypeEnum_" plus the constant name, such as
        // "AsstActTypeEnum_CUSTOMER", and the stored Chinese text is the default.
        return ResManager.loadKDString(name, "AsstActTypeEnum_" + name(), "fi-cas-formplugin");
    }
}
