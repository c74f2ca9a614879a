// Stand-in for the host platform's type: how a form is opened (form id, application, custom parameters).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String appId;
    private final Map<String, Object> customParams = new HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
