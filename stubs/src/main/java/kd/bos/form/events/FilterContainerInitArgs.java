// Stand-in for the host platform's type: a list's filter panel being set up, with its common and fast columns.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerInitEvent;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns, List<FilterColumn> fastFilterColumns) {
        this.event = new FilterContainerInitEvent(commonFilterColumns);
        this.fastFilterColumns = fastFilterColumns;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
