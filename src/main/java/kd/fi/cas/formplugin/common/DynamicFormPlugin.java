/*
 * Dynamic form base plugin with the same model shortcuts as the bill plugins. DynamicObject values
 * are set by primary key, and getPk gives null for an empty field and casts the key to Long.
 */
package kd.fi.cas.formplugin.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.helper.CasHelper;

/**
 * 动态表单基类
 */
public class DynamicFormPlugin extends AbstractFormPlugin {

    public Object getValue(String key) {
        return this.getModel().getValue(key);
    }

    public void setValue(String key, Object value) {
        this.getModel().setValue(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) this.getModel().getValue(key);
    }

    public Long getPk(String key) {
        DynamicObject basedata = getDynamicObject(key);
        return basedata == null ? null : (Long) basedata.getPkValue();
    }

    /**
     * 父单据是否下推生成：the bill that opened this form was pushed from a source bill.
     */
    protected boolean isBotpCreate() {
        IFormView parentView = this.getView().getParentView();
        // Returns true only when a parent view exists and its sourcebilltype value is non-empty
        // per CasHelper.isEmpty. A form opened without a parent gives false.
        return parentView != null && !CasHelper.isEmpty(parentView.getModel().getValue("sourcebilltype"));
    }
}
