// Stand-in for the host platform's type: the properties of an entity type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    public DataEntityPropertyCollection(Collection<DynamicProperty> properties) {
        super(properties);
    }
}
