// Stand-in for the host platform's type: a field an entity can be filtered on.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FilterField {
    private final DynamicProperty fieldProp;

    public FilterField(DynamicProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** The entity a base-data field refers to; null for the others. */
    public String getRefEntityId() {
        return fieldProp.getRefEntity();
    }

    public String getFullFieldName() {
        return fieldProp.getName();
    }

    public String getFullFieldCaption() {
        return fieldProp.getDisplayName() == null ? fieldProp.getName() : fieldProp.getDisplayName().getLocaleValue();
    }
}
