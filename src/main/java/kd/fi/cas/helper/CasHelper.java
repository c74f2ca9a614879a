package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.util.EmptyUtil;

/**
 * 出纳通用工具
 */
public class CasHelper {

    public static boolean isEmpty(Object obj) {
        return EmptyUtil.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 多语言文本：the text of the property in the current language, or null when the object is empty.
     */
    public static String getLocalValue(DynamicObject obj, String property) {
        // A null object gives null without reading the property.
        return obj == null ? null : obj.getLocaleString(property).getLocaleValue();
    }
}
