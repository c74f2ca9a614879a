// Stand-in for the host platform's type: a search from a list's filter panel.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.filter.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(SearchClickEvent event) {
        this.event = event;
    }

    public SearchClickEvent getSearchClickEvent() {
        return event;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return event.getCurrentCommonFilter();
    }
}
