// Stand-in for the host platform's type: designed metadata by id, from the stand-in's metadata.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import stubs.host.Metadata;

public class MetadataServiceHelper {
    public static DynamicObjectType getDataEntityType(String entityId) {
        return Metadata.type(entityId);
    }
}
