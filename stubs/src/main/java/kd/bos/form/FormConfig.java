// Stand-in for the host platform's type: a designed form's configuration (its "app" and "entity" in the metadata).
package kd.bos.form;

public class FormConfig {
    private final String appId;
    private final String entityTypeId;

    public FormConfig(String appId, String entityTypeId) {
        this.appId = appId;
        this.entityTypeId = entityTypeId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
