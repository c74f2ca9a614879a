// Stand-in for the host platform's type: a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name) {
        super(name, "decimal", null, null);
    }
}
