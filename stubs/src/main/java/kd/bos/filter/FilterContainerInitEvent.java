// Stand-in for the host platform's type: a filter panel being set up.
package kd.bos.filter;

import java.util.List;

public class FilterContainerInitEvent {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
