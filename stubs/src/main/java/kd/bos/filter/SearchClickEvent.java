// Stand-in for the host platform's type: a search from a filter panel: the common filter the user changed
// ("FieldName", "Value"), and every value of the panel ("customfilter", "fastfilter").
package kd.bos.filter;

import java.util.List;
import java.util.Map;

public class SearchClickEvent {
    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Map<String, List<Object>> currentCommonFilter, Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    /** The first value of a common filter's field, or null. */
    public Object getFilterValue(String fieldName) {
        for (Map<String, List<Object>> filter : filterValues.get("customfilter")) {
            if (filter.get("FieldName").contains(fieldName) && !filter.get("Value").isEmpty()) {
                return filter.get("Value").get(0);
            }
        }
        return null;
    }
}
