// Stand-in for the host platform's type: JSON text of values, through fastjson; maps keep the text's order.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String text, Class<?> type) {
        return (List<T>) JSON.parseArray(text, type);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type, Feature.OrderedField);
    }
}
