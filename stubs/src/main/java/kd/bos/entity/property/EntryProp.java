// Stand-in for the host platform's type: an entry of an entity, with the type of its rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name, DynamicObjectType rowType) {
        super(name, "entry", null, rowType);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
