package kd.fi.cas.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.util.EmptyUtil;

/**
 * 排程工具
 */
public class PsdUtils {

    /**
     * 是否委托付款：the bill names an entrusting org.
     */
    public static boolean isEntrust(DynamicObject payBill) {
        // Entrusted whenever entrustorg is non-empty, by EmptyUtil's test.
        return EmptyUtil.isNotEmpty(payBill.get("entrustorg"));
    }
}
