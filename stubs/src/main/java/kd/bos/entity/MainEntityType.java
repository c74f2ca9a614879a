// Stand-in for the host platform's type: the type of a designed form or entity (a bill, a list, a dialog).
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's name ("caption" in its metadata). */
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The fields by name, the header's and every entry's. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new HashMap<>();
        for (DynamicProperty property : getProperties()) {
            if ("entry".equals(property.getKind())) {
                property.getItemType().getProperties().forEach(field -> fields.put(field.getName(), field));
            } else {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
