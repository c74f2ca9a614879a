// Stand-in for the host platform's type: the filterable fields of an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {
    /** The header fields of the entity (its entries left out). */
    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        for (DynamicProperty property : entityType.getProperties()) {
            if (property.getItemType() == null && !"id".equals(property.getName())) {
                fields.add(new FilterField(property));
            }
        }
        return fields;
    }
}
