// Stand-in for the host platform's type: a bill made by a conversion, with values beside it ("ConvertSource": the
// source rows it came from).
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
