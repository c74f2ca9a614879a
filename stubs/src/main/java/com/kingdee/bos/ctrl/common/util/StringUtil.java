// Stand-in for the host platform's type: text checks.
package com.kingdee.bos.ctrl.common.util;

public class StringUtil {
    public static boolean isEmptyString(String text) {
        return text == null || text.isEmpty();
    }
}
