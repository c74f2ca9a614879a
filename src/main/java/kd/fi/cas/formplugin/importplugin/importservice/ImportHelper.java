package kd.fi.cas.formplugin.importplugin.importservice;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 导入数据的取值工具
 */
public class ImportHelper {
    private final String entityKey;
    private final Map<String, Object> data;

    public ImportHelper(String entityKey, Map<String, Object> data) {
        this.entityKey = entityKey;
        this.data = data;
    }

    public DynamicObject loadBasedata(String key) {
        return loadBasedata(key, 0);
    }

    /**
     * 单据头基础资料字段的导入值对应的基础资料：found in the field's base entity by the key its importprop names, else by
     * number; null when the value is absent or names none. The callers pass index 0: only the header is read.
     */
    public DynamicObject loadBasedata(String key, int index) {
        Object value = data.get(key);
        // A plain value, not a map, yields null. Base data arrives as a map such as
        // {"importprop":"id","id":123}.
        if (!(value instanceof Map)) {
            return null;
        }
        Map<?, ?> json = (Map<?, ?>) value;
        // With no importprop, the lookup goes by number.
        String prop = json.get("importprop") == null ? "number" : json.get("importprop").toString();
        Object propValue = json.get(prop);
        if (propValue == null) {
            return null;
        }
        // The key must name a base-data property of the entity, or the cast throws.
        BasedataProp property = (BasedataProp) MetadataServiceHelper.getDataEntityType(entityKey).getProperty(key);
        return BusinessDataServiceHelper.loadSingleFromCache(property.getBaseEntityId(),
                new QFilter[]{new QFilter(prop, "=", propValue)});
    }

    /**
     * 数值字段的导入值; null when absent.
     */
    public BigDecimal getBigDecimal(String key) {
        Object value = data.get(key);
        if (value == null) {
            return null;
        }
        // A value that is not a BigDecimal is parsed from its text, so "12.50" becomes 12.50. Text
        // that is not a number throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
