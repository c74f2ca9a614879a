/*
 * Wraps a fastjson JSONObject so that print context can be built from JSON text, from a map or
 * from nothing, extended with chained puts, and written back out as JSON.
 */
package kd.fi.cas.formplugin.journalprintall;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class JsonObjectAdapter {
    private final JSONObject source;

    public JSONObject getSource() {
        return source;
    }

    public JsonObjectAdapter(JSONObject source) {
        this.source = source;
    }

    /**
     * Changes the wrapped object and returns this adapter, so calls chain. For example,
     * getEmpty().registerContext("a", 1).toJsonStr() gives {"a":1}.
     */
    public JsonObjectAdapter registerContext(String prop, Object value) {
        source.put(prop, value);
        return this;
    }

    public static JsonObjectAdapter getEmpty() {
        return fromJson(null);
    }

    /**
     * Null text gives an empty object. Otherwise the text is parsed into a Map by the platform
     * serializer and then wrapped.
     */
    public static JsonObjectAdapter fromJson(String jsonStr) {
        if (jsonStr == null) {
            return new JsonObjectAdapter(new JSONObject());
        }
        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(jsonStr, Map.class);
        return new JsonObjectAdapter(new JSONObject(data));
    }

    public static JsonObjectAdapter fromMap(Map<String, Object> source) {
        return new JsonObjectAdapter(new JSONObject(source));
    }


    public String toJsonStr() {
        return source.toJSONString();
    }
}
