// Stand-in for the host platform's type: the data a print is made of (the bills and their rows), open to changes.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CustomPrintDataEntitiesArgs {
    private final List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }
}
