// Stand-in for the host platform's type: the filter a list (or a base-data picker) applies to its records.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
