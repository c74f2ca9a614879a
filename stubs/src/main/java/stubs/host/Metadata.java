// The stand-in's metadata loader: designed forms and entities, read from metadata/<id>.json on the classpath.
package stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Metadata {
    private static final List<String> SIMPLE = Arrays.asList("text", "mltext", "decimal", "long", "integer", "boolean", "date", "combo");
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private Metadata() {
    }

    /** The whole designed form or entity. */
    public static JSONObject form(String id) {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + id);
            }
            return JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data type of a form or entity: "id", its fields, and its entries with "id" and "seq" on each row. */
    public static synchronized DynamicObjectType type(String id) {
        DynamicObjectType type = TYPES.get(id);
        if (type == null) {
            JSONObject form = form(id);
            type = build(id, form.getJSONObject("fields"));
            JSONObject entries = form.getJSONObject("entries");
            if (entries != null) {
                for (String entry : entries.keySet()) {
                    DynamicObjectType rowType = build(entry, entries.getJSONObject(entry).getJSONObject("fields"));
                    rowType.addProperty(new DynamicProperty("seq", "integer", null, null));
                    type.addProperty(new DynamicProperty(entry, "entry", null, rowType));
                }
            }
            TYPES.put(id, type);
        }
        return type;
    }

    private static DynamicObjectType build(String name, JSONObject fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new DynamicProperty("id", "long", null, null));
        if (fields != null) {
            for (String field : fields.keySet()) {
                String kind = fields.getString(field);
                type.addProperty(SIMPLE.contains(kind)
                        ? new DynamicProperty(field, "mltext".equals(kind) ? "text" : kind, null, null)
                        : new DynamicProperty(field, "basedata", kind, null));
            }
        }
        return type;
    }
}
