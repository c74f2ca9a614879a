/*
 * Handles the tips panel on the rule list. The view button opens the cdm_recbill_noticerule list
 * in a new main tab, and the hide button hides the tips panel. registerListener adds click
 * listeners for both buttons so that click receives their keys.
 */
package kd.fi.cas.formplugin.recpayrule;

import java.util.EventObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 流水自动生成单据规则提示列表插件
 *
 */
public class RecPayRuleTipsList extends AbstractListPlugin {

    /**
     * 页面控件标识
     */
    private static final String TIPS = "tips";
    private static final String VIEW = "view";
    private static final String HIDE = "hide";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(VIEW, HIDE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case VIEW:
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("cdm_recbill_noticerule");
                MainEntityType type = EntityMetadataCache.getDataEntityType("cdm_recbill_noticerule");
                // The tab caption is the localized display name taken from the entity's metadata.
                listShowParameter.setCaption(type.getDisplayName().getLocaleValue());
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(listShowParameter);
                break;
            case HIDE:
                getView().setVisible(Boolean.FALSE, TIPS);
                break;
            default:
                break;
        }
    }
}
