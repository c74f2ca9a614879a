// Stand-in for the host platform's type: a field choosing the entity type of another field, with its designed
// items ("items" in the metadata).
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ItemClassTypeProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems;

    public ItemClassTypeProp(String name, List<ValueMapItem> comboItems) {
        super(name, "combo", null, null);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
