// Stand-in for the host platform's type: a field that refers to a base-data record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata", baseEntityId, null);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
