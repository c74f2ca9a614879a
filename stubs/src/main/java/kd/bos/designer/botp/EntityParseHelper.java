// Stand-in for the host platform's type: the caption of a property path of an entity ("entry.field": the field's).
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class EntityParseHelper {
    public static String buildPropFullCaption(MainEntityType entityType, String propName) {
        DynamicProperty property = entityType.getAllFields().containsKey(propName.substring(propName.lastIndexOf('.') + 1))
                ? (DynamicProperty) entityType.getAllFields().get(propName.substring(propName.lastIndexOf('.') + 1)) : null;
        return property == null || property.getDisplayName() == null ? propName : property.getDisplayName().getLocaleValue();
    }
}
