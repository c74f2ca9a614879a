// Stand-in for the host platform's type: JSON text of values, through fastjson; maps keep the text's order.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class SerializationUtils {
    /** The object's Java serial form, as Base64 text. */
    public static String serializeToBase64(Object value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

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
