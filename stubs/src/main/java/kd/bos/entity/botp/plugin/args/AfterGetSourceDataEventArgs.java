// Stand-in for the host platform's type: a conversion's source rows were read; rows may be removed.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterGetSourceDataEventArgs {
    private final List<DynamicObject> sourceRows;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties) {
        this.sourceRows = sourceRows;
        this.fldProperties = fldProperties;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    /** Each source field's property on the source rows. */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
