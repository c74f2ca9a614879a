// Stand-in for the host platform's type: a condition on a property path, evaluated by the stand-in's store.
// and/or add a nested condition to this filter in place and return it, as the host's do.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    /** The operator of a filter made by of(...): its property holds the expression. */
    public static final String EXPRESSION = "expr";
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A filter written as an expression, "?" taking the parameters in order. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, EXPRESSION, params);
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

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(filter, true));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(filter, false));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean copy) {
        return copy ? new ArrayList<>(nests) : nests;
    }

    /** A condition joined to a filter by "and" or "or". */
    public static class QFilterNest {
        private final QFilter filter;
        private final boolean and;

        QFilterNest(QFilter filter, boolean and) {
            this.filter = filter;
            this.and = and;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return and;
        }
    }
}
