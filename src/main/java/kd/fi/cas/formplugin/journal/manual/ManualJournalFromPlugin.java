/*
 * Backs a small dialog where the user picks how manual journals are deleted. It shows the record
 * count passed in as the sum custom parameter. On OK it sends the chosen radiogroupfield value
 * back to the opening form as a string, then closes.
 */
package kd.fi.cas.formplugin.journal.manual;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.helper.CasHelper;

/**
 * @Description: 手工日记账删除方式选择表单插件
 */
public class ManualJournalFromPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click would not be raised for btnok.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // With sum 3 the %s placeholder becomes 3; if no sum was passed, String.valueOf turns null
        // into the text null.
        Object sum = formShowParameter.getCustomParam("sum");
        ((Label)this.getControl("sum")).setText(String.format(ResManager.loadKDString("(共%s条)", "ManualJournalFromPlugin_1", "fi-cas-formplugin"), String.valueOf(sum)));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals("btnok", key)) {
            Object radio = this.getModel().getValue("radiogroupfield");
            // An empty choice leaves the dialog open with a tip and returns nothing to the parent.
            if(CasHelper.isEmpty(radio)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择删除方式。", "ManualJournalFromPlugin_0", "fi-cas-formplugin"));
                return;
            }
            // The value is handed back before close so the parent gets it when the dialog closes.
            this.getView().returnDataToParent(String.valueOf(radio));
            this.getView().close();
        }
    }
}
