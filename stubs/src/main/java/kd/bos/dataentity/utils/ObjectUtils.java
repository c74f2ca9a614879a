// Stand-in for the host platform's type: object checks.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    /** null or an empty text. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
