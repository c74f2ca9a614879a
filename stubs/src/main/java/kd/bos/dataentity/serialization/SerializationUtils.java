// Stand-in for the host platform's type: JSON text of values, through fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
