package kd.fi.cas.helper;

import kd.fi.cas.util.EmptyUtil;

/**
 * 出纳通用工具
 */
public class CasHelper {

    public static boolean isEmpty(Object obj) {
        return EmptyUtil.isEmpty(obj);
    }
}
