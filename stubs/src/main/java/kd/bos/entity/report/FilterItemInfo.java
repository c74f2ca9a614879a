// Stand-in for the host platform's type: one item of a report's filter: a field of the filter panel and its value.
package kd.bos.entity.report;

import java.math.BigDecimal;

public class FilterItemInfo {
    private final String propName;
    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal() {
        return value == null || "".equals(value) ? null : new BigDecimal(value.toString());
    }

    public boolean getBoolean() {
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }
}
