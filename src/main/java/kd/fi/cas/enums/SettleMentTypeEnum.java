/*
 * Maps the categories of the bd_settlementtype.settlementtype field (cash, digital RMB, virtual
 * account, bank receipt and payment, credit opening) to stored codes equal to their constant
 * names; compare with getValue.
 */
package kd.fi.cas.enums;

/**
 * 结算方式类别 (bd_settlementtype.settlementtype)
 */
public enum SettleMentTypeEnum {
    /**
     * 现金
     */
    MONEY("MONEY"),
    /**
     * 数字人民币
     */
    DCEP("DCEP"),
    /**
     * 虚拟账户
     */
    VIRTUAL("VIRTUAL"),
    /**
     * 银行收付
     */
    COLLECT("COLLECT"),
    /**
     * 授信开证
     */
    CREDITOPEN("CREDITOPEN");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
