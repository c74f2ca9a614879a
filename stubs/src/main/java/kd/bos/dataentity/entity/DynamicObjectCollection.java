// Stand-in for the host platform's type: the rows of an entry, each a DynamicObject of the entry's type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private final Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    /** A row added to an entry knows the object that holds it. */
    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
