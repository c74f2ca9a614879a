// Stand-in for the host platform's type: a conversion's targets with each source field's property on the source rows.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class ConvertPluginEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public ConvertPluginEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
