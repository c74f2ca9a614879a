// Stand-in for the host platform's type: entity types by id, from the stand-in's metadata.
package kd.bos.entity;

import stubs.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return Metadata.type(entityId);
    }
}
