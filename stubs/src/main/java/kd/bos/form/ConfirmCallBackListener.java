// Stand-in for the host platform's type: whom to call back, under which id, when a confirm is answered.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
