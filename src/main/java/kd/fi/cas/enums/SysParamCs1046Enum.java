/*
 * Lists the two options of system parameter cs1046, DIFF and FEE, each stored as its constant
 * name.
 */
package kd.fi.cas.enums;

/**
 * 参数cs1046的选项
 */
public enum SysParamCs1046Enum {
    DIFF("DIFF"),
    FEE("FEE");

    private final String value;

    SysParamCs1046Enum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
