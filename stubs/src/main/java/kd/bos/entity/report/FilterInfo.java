// Stand-in for the host platform's type: a report's filter: the filter panel's fields as items (an empty multi-select
// is null), and the panel's entries by name.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Filter items are kept in a list and looked up by property name, the first match winning; a name
 * with no item gives null, or false from getBoolean.
 */
public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final Map<String, List<Object>> otherEntryFilter = new HashMap<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        return filterItems.stream().filter(item -> item.getPropName().equals(propName)).findFirst().orElse(null);
    }

    public Map<String, List<Object>> getOtherEntryFilter() {
        return otherEntryFilter;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getString();
    }

    public Date getDate(String propName) {
        return (Date) getValue(propName);
    }

    public boolean getBoolean(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item != null && item.getBoolean();
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }
}
