/*
 * Wraps the list show parameter of an F7 selection event, so callers can replace the selection
 * list's filters from either an array or a list.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料选择列表的过滤条件
 */
public class LspWapper {

    private final ListShowParameter showParameter;

    public LspWapper(BeforeF7SelectEvent event) {
        // The cast expects the event's show parameter to be a list one; any other kind throws
        // ClassCastException.
        this.showParameter = (ListShowParameter) event.getFormShowParameter();
    }

    /**
     * 以这些条件替换列表的过滤条件
     */
    public void setFilters(QFilter[] filters) {
        coverFilters(Arrays.asList(filters));
    }

    /**
     * 以这些条件替换列表的过滤条件
     */
    public void coverFilters(List<QFilter> filters) {
        showParameter.getListFilterParameter().setQFilters(new ArrayList<>(filters));
    }
}
