// Stand-in for the host platform's type: the filters a list (or a base-data picker) applies to its records.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }
}
