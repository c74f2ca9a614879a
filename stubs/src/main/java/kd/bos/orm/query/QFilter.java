// Stand-in for the host platform's type: a condition on a property path, evaluated by the stand-in's store.
// and/or add a nested condition to this filter in place and return it, as the host's do.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    /** The operator of a filter made by of(...): its property holds the expression. */
    public static final String EXPRESSION = "expr";
    private String property;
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

    public void setProperty(String property) {
        this.property = property;
    }

    /** A copy of this filter and its nests. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        nests.forEach(nest -> copy.nests.add(new QFilterNest(copy, nest.filter.copy(), nest.and)));
        return copy;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(this, filter, true));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(this, filter, false));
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
        private final QFilter parent;
        private final QFilter filter;
        private final boolean and;

        QFilterNest(QFilter parent, QFilter filter, boolean and) {
            this.parent = parent;
            this.filter = filter;
            this.and = and;
        }

        /** The filter this condition is joined to. */
        public QFilter getParent() {
            return parent;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return and;
        }
    }
}
