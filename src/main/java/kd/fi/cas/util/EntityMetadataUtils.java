/*
 * Looks up a property by key, either on a main entity type's header alone or, given an entity key,
 * on the header first and then in each entry's item type. Both return null when nothing matches.
 */
package kd.fi.cas.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 实体元数据工具
 */
public class EntityMetadataUtils {

    /**
     * 单据头的属性（分录也是单据头的属性）; null when there is none.
     */
    public static DynamicProperty getProperty(MainEntityType entityType, String key) {
        return entityType.getProperty(key);
    }

    /**
     * 实体的属性，单据头或分录的字段; null when there is none.
     */
    public static DynamicProperty getProperty(String entityKey, String key) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        // The header is searched first, so a header key hides any entry field with the same key.
        DynamicProperty property = entityType.getProperty(key);
        if (property != null) {
            return property;
        }
        // Entries are searched in declaration order, so when two entries share a field key, the
        // first entry's field is returned.
        for (DynamicProperty head : entityType.getProperties()) {
            if (head instanceof EntryProp) {
                DynamicProperty field = ((EntryProp) head).getDynamicCollectionItemPropertyType().getProperty(key);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }
}
