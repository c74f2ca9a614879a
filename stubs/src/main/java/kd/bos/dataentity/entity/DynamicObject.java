// Stand-in for the host platform's type: an entity's data, values by property name as its type declares them.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            values.put(property.getName(), property.defaultValue(this));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        return values.get(property(name).getName());
    }

    public void set(String name, Object value) {
        values.put(property(name).getName(), value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return property;
    }
}
