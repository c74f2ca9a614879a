/*
 * Dialog that requires a fund flow item and, on OK, returns that item to the form that opened it
 * and then closes.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.helper.CasHelper;

public class BatchSetFFIEdit extends AbstractFormPlugin {
    public BatchSetFFIEdit() {
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok is the only control registered here, so click reacts to no other control.
        addClickListeners(new String[]{"btnok"});
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        switch(key) {
            case "btnok":
                // An empty fundflowitem stops here with an error and leaves the dialog open for
                // correction.
                if (CasHelper.isEmpty(this.getModel().getValue("fundflowitem"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("资金流量项目不能为空。", "BatchSetFFIEdit_0", "fi-cas-formplugin", new Object[0]));
                    return;
                }

                this.btnOk();
            default:
        }
    }

    private void btnOk() {
        Map<String, Object> resultMap = new HashMap();
        IDataModel model = this.getModel();
        resultMap.put("fundflowitem", model.getValue("fundflowitem"));
        // The parent receives a map with the single key fundflowitem holding the chosen value; the
        // dialog closes only after the data has been returned.
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }
}
