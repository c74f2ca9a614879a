// Stand-in for the host platform's type: a text with its resource id, loaded in the user's language.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
