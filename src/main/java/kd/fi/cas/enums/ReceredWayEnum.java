/*
 * Maps the ways a bank flow's arrival is confirmed, manual match and difference match, to their
 * lowercase stored codes.
 */
package kd.fi.cas.enums;

/**
 * 流水到账确认方式
 */
public enum ReceredWayEnum {
    /**
     * 手工匹配
     */
    HANDMATCH("handmatch"),
    /**
     * 差额匹配
     */
    DIFFERMATCH("differmatch");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
