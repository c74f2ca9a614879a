// Stand-in for the host platform's type: JSON text of values, through fastjson.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
