// Stand-in for the host platform's type: how a form is opened (form id, application, status, style, custom parameters).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import stubs.host.Metadata;

/**
 * getPageId makes a random UUID on its first call and keeps it; getFormConfig reads app, entity
 * and caption from the metadata form named by formId; setCustomParams replaces every custom
 * parameter, and getCustomParams returns the live map.
 */
public class FormShowParameter {
    private String formId;
    private String appId;
    private OperationStatus status;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private boolean showTitle = true;
    private String caption;
    private final Map<String, Object> customParams = new HashMap<>();

    private String pageId;

    /** The page id the form gets when it opens. */
    public String getPageId() {
        if (pageId == null) {
            pageId = java.util.UUID.randomUUID().toString();
        }
        return pageId;
    }

    /** The application that serves the form: its app. */
    public String getServiceAppId() {
        return getAppId();
    }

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

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The designed form's configuration: its "app" and "entity" in the metadata. */
    public FormConfig getFormConfig() {
        JSONObject form = Metadata.form(formId);
        return new FormConfig(form.getString("app"), form.getString("entity"), form.getString("caption"));
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        customParams.putAll(params);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
