// The stand-in's metadata loader: designed forms and entities, read from metadata/<id>.json on the classpath.
package stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {
    private static final List<String> SIMPLE = Arrays.asList("text", "mltext", "decimal", "long", "integer", "boolean", "date", "combo");
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, JSONObject> FORMS = new HashMap<>();

    private Metadata() {
    }

    /** The whole designed form or entity. */
    public static JSONObject form(String id) {
        JSONObject form = find(id);
        if (form == null) {
            throw new IllegalArgumentException("no metadata for " + id);
        }
        return form;
    }

    /** The designed form or entity, or null when there is none. */
    public static synchronized JSONObject find(String id) {
        if (FORMS.containsKey(id)) {
            return FORMS.get(id);
        }
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + id + ".json")) {
            JSONObject form = in == null ? null : JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
            FORMS.put(id, form);
            return form;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The data type of a form or entity: "id", its fields, and its entries with "id" and "seq" on each row. A field
     * "bd_x" refers to base data, "bd_x[]" to several (multi-base-data); "basedata": true marks a base-data entity;
     * an entity that names a "view" has the type of that entity; "textid": true gives its records text ids.
     */
    public static synchronized MainEntityType type(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            JSONObject form = form(id);
            if (form.containsKey("view")) {
                return type(form.getString("view"));
            }
            type = form.getBooleanValue("basedata") ? new BasedataEntityType(id) : new MainEntityType(id);
            type.setDisplayName(new LocaleString(form.containsKey("caption") ? form.getString("caption") : id));
            build(type, form.getJSONObject("fields"));
            if (form.getBooleanValue("textid")) {
                type.addProperty(new DynamicProperty("id", "text", null, null));
            }
            JSONObject entries = form.getJSONObject("entries");
            if (entries != null) {
                entries(type, entries);
            }
            TYPES.put(id, type);
        }
        return type;
    }

    /** The entries of a type, each with its fields and its own sub-entries ("entries"). */
    private static void entries(DynamicObjectType type, JSONObject entries) {
        for (String entry : entries.keySet()) {
            DynamicObjectType rowType = build(new EntryType(entry), entries.getJSONObject(entry).getJSONObject("fields"));
            rowType.addProperty(new DynamicProperty("seq", "integer", null, null));
            if (entries.getJSONObject(entry).containsKey("entries")) {
                entries(rowType, entries.getJSONObject(entry).getJSONObject("entries"));
            }
            type.addProperty(new EntryProp(entry, rowType));
        }
    }

    /**
     * A field is its kind, or {"kind": ..., "caption": ..., "items": {value: name}} (items: an item class type;
     * "typefield": base data of the entity that field names); a text field may give "maxlength" and "mustinput".
     */
    private static DynamicObjectType build(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long", null, null));
        if (fields != null) {
            for (String field : fields.keySet()) {
                JSONObject spec = fields.get(field) instanceof JSONObject ? fields.getJSONObject(field) : null;
                DynamicProperty property = spec != null && spec.containsKey("items") ? items(field, spec.getJSONObject("items"))
                        : spec != null && spec.containsKey("typefield") ? new ItemClassProp(field, spec.getString("typefield"))
                        : property(field, spec == null ? fields.getString(field) : spec.getString("kind"));
                if (spec != null) {
                    property.setDisplayName(new LocaleString(spec.containsKey("caption") ? spec.getString("caption") : field));
                }
                if (property instanceof TextProp && spec != null) {
                    ((TextProp) property).setMustInput(spec.getBooleanValue("mustinput"));
                    if (spec.containsKey("maxlength")) {
                        ((TextProp) property).setMaxLenth(spec.getIntValue("maxlength"));
                    }
                }
                type.addProperty(property);
            }
        }
        return type;
    }

    private static DynamicProperty items(String field, JSONObject items) {
        List<ValueMapItem> values = new ArrayList<>();
        items.forEach((value, name) -> values.add(new ValueMapItem(value, (String) name)));
        return new ItemClassTypeProp(field, values);
    }

    private static DynamicProperty property(String field, String kind) {
        if ("boolean".equals(kind)) {
            return new BooleanProp(field);
        } else if ("decimal".equals(kind)) {
            return new DecimalProp(field);
        } else if ("date".equals(kind)) {
            return new DateTimeProp(field);
        } else if ("text".equals(kind) || "mltext".equals(kind)) {
            return new TextProp(field);
        } else if (SIMPLE.contains(kind)) {
            return new DynamicProperty(field, "mltext".equals(kind) ? "text" : kind, null, null);
        } else if (kind.endsWith("[]")) {
            String ref = kind.substring(0, kind.length() - 2);
            DynamicObjectType rowType = new DynamicObjectType(field);
            rowType.addProperty(new DynamicProperty("id", "long", null, null));
            rowType.addProperty(new DynamicProperty("fbasedataid", "basedata", ref, null));
            return new DynamicProperty(field, "mulbasedata", ref, rowType);
        }
        return new BasedataProp(field, kind);
    }
}
