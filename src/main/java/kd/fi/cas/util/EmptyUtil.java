package kd.fi.cas.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 判空工具
 */
public class EmptyUtil {

    /**
     * null, a blank string, a number equal to zero (an unset id or amount), an empty collection, map or array
     * is empty; any other value is not.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Whitespace-only text counts as empty, unlike StringUtils.isNotEmpty.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Number) {
            // Compared through BigDecimal, so 0, 0L and 0.00 are all empty.
            return new BigDecimal(obj.toString()).signum() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other object, or a non-empty array, is not empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * Same result as isNotEmpty.
     */
    public static boolean isNoEmpty(Object obj) {
        return isNotEmpty(obj);
    }
}
