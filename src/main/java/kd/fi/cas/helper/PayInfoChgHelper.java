/*
 * Reads two flags from bills: whether a business bill marks its amounts as encrypted, and whether
 * any entry row of a change bill holds a filled after-value that differs from the field it
 * replaces.
 */
package kd.fi.cas.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 收付款信息变更工具
 */
public class PayInfoChgHelper {

    /**
     * 金额是否加密
     */
    public static boolean isNeedEncrypVisable(DynamicObject bizBill) {
        return bizBill.getBoolean("isencryption");
    }

    /**
     * 支付信息是否变更：a filled "after" field of an entry row differs from the field it changes.
     */
    public static boolean payInfoChanged(DynamicObject chgBill) {
        for (DynamicObject row : chgBill.getDynamicObjectCollection("entrys")) {
            for (DynamicProperty property : row.getDataEntityType().getProperties()) {
                String name = property.getName();
                // Only after-prefixed properties count, and only when a counterpart exists under
                // the rest of the name; for example, "afterpayee" is paired with "payee" by
                // cutting the five letters of "after".
                if (!name.startsWith("after") || row.getDataEntityType().getProperty(name.substring(5)) == null) {
                    continue;
                }
                Object after = value(row.get(name));
                if (!CasHelper.isEmpty(after) && !Objects.equals(after, value(row.get(name.substring(5))))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object value(Object value) {
        // Base-data values are compared by primary key, so two loads of the same record count as
        // equal.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
