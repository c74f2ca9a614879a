/*
 * Base bill edit plugin with shortcuts to the model. setValue writes a DynamicObject as its
 * primary key and any other value as it is.
 */
package kd.fi.cas.formplugin.common;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 出纳单据编辑基类
 */
public class CasBillEdit extends AbstractBillPlugIn {

    public Object getValue(String key) {
        return this.getModel().getValue(key);
    }

    public void setValue(String key, Object value) {
        this.getModel().setValue(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }
}
