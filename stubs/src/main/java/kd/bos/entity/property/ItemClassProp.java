// Stand-in for the host platform's type: a base-data field whose entity is the value of another field ("typefield" in
// the metadata), found on the field's own object or on the object whose entry holds it.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import stubs.host.Metadata;
import stubs.host.Store;

public class ItemClassProp extends DynamicProperty {
    private final String typeField;

    public ItemClassProp(String name, String typeField) {
        super(name, "basedata", null, null);
        this.typeField = typeField;
    }

    /** A record stays itself; a pk stays a pk until the object it is set on finds its entity. */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        return value == null || "".equals(value.toString().trim()) || "0".equals(value.toString()) ? null : value;
    }

    /** The record of the entity that the type field names; null when it names none (such as "other"). */
    @Override
    public Object reference(DynamicObject owner, Object pk) {
        Object holder = owner;
        while (holder instanceof DynamicObject && !((DynamicObject) holder).containsProperty(typeField)) {
            holder = ((DynamicObject) holder).getParent();
        }
        String entity = holder == null ? null : ((DynamicObject) holder).getString(typeField);
        return convert(pk) == null || entity == null || entity.isEmpty() || Metadata.find(entity) == null ? null : Store.loadSingle(entity, pk);
    }
}
