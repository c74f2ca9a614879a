// Stand-in for the host platform's type: a column of a list's filter panel, as designed in the list's metadata.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final String refEntityId;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName, String refEntityId) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String defaultValue) {
        setDefaultValues(new ArrayList<>(Collections.singletonList(defaultValue)));
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }
}
