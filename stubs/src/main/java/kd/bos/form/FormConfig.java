// Stand-in for the host platform's type: a designed form's configuration (its "app", "entity" and "caption" in the
// metadata).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String appId;
    private final String entityTypeId;
    private final String caption;

    public FormConfig(String appId, String entityTypeId, String caption) {
        this.appId = appId;
        this.entityTypeId = entityTypeId;
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return new LocaleString(caption);
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
