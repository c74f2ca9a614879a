/*
 * Rebuilds a multi-select base-data property in place: it clears the property's rows, adds one new
 * row per record with the record held in fbasedataid, and returns that same collection.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多选基础资料工具
 */
public class MultiBaseDataHelper {

    /**
     * 多选基础资料的值：the rows of the property, one a record.
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject entity, String propName, DynamicObject[] values) {
        DynamicObjectCollection rows = entity.getDynamicObjectCollection(propName);
        rows.clear();
        for (DynamicObject value : values) {
            rows.addNew().set("fbasedataid", value);
        }
        return rows;
    }
}
