// Stand-in for the host platform's type: the filters a list applies: a filter and a list of them.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }
}
