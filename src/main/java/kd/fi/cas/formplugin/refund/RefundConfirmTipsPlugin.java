/*
 * Confirmation dialog that makes the user retype a phrase. On "btnok" it compares the
 * "confirmcontent" value with the text between the first “ and the last ” in that field's
 * localized display name. A match returns Boolean.TRUE to the parent view and closes the dialog.
 * Any other input shows a tip and leaves the dialog open.
 */
package kd.fi.cas.formplugin.refund;

import java.util.EventObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 录入信息确认插件
 *
 */
public class RefundConfirmTipsPlugin extends AbstractFormPlugin  {

	/**
	 * 建立监听
	 */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] { "btnok" });
    }

    /**
     * 点击事件
     * 校验录入内容是否与字段名称中引号内的文本一致
     */
    @Override
    public void click(EventObject evt) {
       Control control=(Control) evt.getSource();
       if("btnok".equals(control.getKey())) {
    	   IDataModel model=this.getModel();
    	   String confirmContent=(String)model.getValue("confirmcontent");
    	   MainEntityType dataEntityType=model.getDataEntityType();
    	   DynamicProperty property = dataEntityType.getProperty("confirmcontent");
    	   String localeValue=property.getDisplayName().getLocaleValue();
    	   // The display name must contain both curly quote marks. For example, a display name of
    	   // 请输入“确认退款” gives the expected text 确认退款.
    	   String expectedText= (localeValue.substring(localeValue.indexOf("“")+1,localeValue.lastIndexOf("”")));
    	   IFormView view = this.getView();
    	   // The match is exact, so extra spaces or other characters count as a mismatch.
    	   if(confirmContent.equals(expectedText)) {
    		   view.returnDataToParent(Boolean.TRUE);
    		   view.close();
    	   }else {
    		   view.showTipNotification(ResManager.loadKDString("录入信息不正确，请重新录入。", "RefundConfirmTipsPlugin_1", "fi-cas-formplugin", new Object[0]));
    	   }
   
       }
    }

}
