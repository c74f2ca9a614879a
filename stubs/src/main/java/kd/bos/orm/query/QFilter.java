// Stand-in for the host platform's type: a condition on a property path, evaluated by the stand-in's store.
package kd.bos.orm.query;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }
}
