// Stand-in for the host platform's type: a date field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name) {
        super(name, "date", null, null);
    }
}
