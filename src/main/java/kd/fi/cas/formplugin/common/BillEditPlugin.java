/*
 * Adds row-indexed setting and typed getters over the bill model to CasBillEdit. setValue stores a
 * DynamicObject as its primary key, and getPk returns null for an empty field and casts the key to
 * Long.
 */
package kd.fi.cas.formplugin.common;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据编辑基类
 */
public class BillEditPlugin extends CasBillEdit {

    public void setValue(String key, Object value, int rowIndex) {
        this.getModel().setValue(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, rowIndex);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) this.getModel().getValue(key);
    }

    public String getString(String key) {
        return (String) this.getModel().getValue(key);
    }

    public Long getPk(String key) {
        DynamicObject basedata = getDynamicObject(key);
        return basedata == null ? null : (Long) basedata.getPkValue();
    }
}
