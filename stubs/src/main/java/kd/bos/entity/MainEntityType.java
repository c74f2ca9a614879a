// Stand-in for the host platform's type: the type of a designed form or entity (a bill, a list, a dialog).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }
}
