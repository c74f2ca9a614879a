// Stand-in for the host platform's type: the bills a conversion made, by entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class ExtendedDataEntitySet {
    private final List<ExtendedDataEntity> entities = new ArrayList<>();

    public void add(ExtendedDataEntity entity) {
        entities.add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.stream().filter(e -> e.getDataEntity().getDataEntityType().getName().equals(entityKey))
                .toArray(ExtendedDataEntity[]::new);
    }
}
