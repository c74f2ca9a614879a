// Stand-in for the host platform's type: a property of a DynamicObjectType, typed by the designed metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import stubs.host.Store;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    /**
     * Kinds of value: the simple ones, "basedata" (refEntity holds the referenced entity), "entry" and
     * "mulbasedata" (rows with fbasedataid; itemType holds the row type).
     */
    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private LocaleString displayName;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The field's caption on the form ("caption" in the metadata). */
    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** This property's value on the object. */
    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** The value a new object holds. */
    public Object defaultValue(DynamicObject owner) {
        switch (kind) {
            case "entry":
            case "mulbasedata":
                return new DynamicObjectCollection(itemType, owner);
            case "text":
            case "combo":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** The base-data record that a pk set on the owner refers to. */
    public Object reference(DynamicObject owner, Object pk) {
        return convert(pk);
    }

    /** Converts a value set from outside (a pk for base data, a number or text for the simple kinds). */
    public Object convert(Object value) {
        if (value == null) {
            return "boolean".equals(kind) ? Boolean.FALSE : "mulbasedata".equals(kind) ? new DynamicObjectCollection(itemType, null) : null;
        }
        switch (kind) {
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                return "".equals(value.toString().trim()) || "0".equals(value.toString()) ? null : Store.loadSingle(refEntity, value);
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
                for (Object pk : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                    boolean row = pk instanceof DynamicObject && ((DynamicObject) pk).getDataEntityType().getProperty("fbasedataid") != null;
                    Object ref = row ? ((DynamicObject) pk).get("fbasedataid") : pk;
                    rows.addNew().set("fbasedataid", ref);
                }
                return rows;
            case "text":
            case "combo":
                return value.toString();
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equals(value.toString());
            case "date":
                return (Date) value;
            default:
                return value;
        }
    }
}
