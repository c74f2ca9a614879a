// Stand-in for the host platform's type: designed metadata by id, from the stand-in's metadata.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import stubs.host.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityId) {
        return Metadata.type(entityId);
    }
}
