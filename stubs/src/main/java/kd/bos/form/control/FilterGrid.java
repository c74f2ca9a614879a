// Stand-in for the host platform's type: a grid of filter conditions over an entity's columns.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns;

    public FilterGrid(String key) {
        super(key);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }
}
