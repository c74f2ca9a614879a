// Stand-in for the host platform's type: an entity's data, values by property name as its type declares them.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            values.put(property.getName(), property.defaultValue(this));
        }
    }

    /** The object whose entry holds this row. */
    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A property's value; "a.b.c" follows base data, "<prop>_id" reads a base-data property's pk. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && type.getProperty(name) == null) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
        }
        return values.get(property(name).getName());
    }

    /** Sets a value; a base-data property also takes a pk or its text and loads the record; null empties an entry. */
    public void set(String name, Object value) {
        DynamicProperty property = property(name);
        if ("entry".equals(property.getKind()) && value == null) {
            getDynamicObjectCollection(name).clear();
            return;
        }
        boolean reference = "basedata".equals(property.getKind()) && value != null && !(value instanceof DynamicObject);
        values.put(property.getName(), reference ? property.reference(this, value) : value);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L
                : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? 0
                : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return new LocaleString(value == null ? null : value.toString());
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
