// Stand-in for the host platform's type: a conversion mapped the source fields onto its targets.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs extends ConvertPluginEventArgs {
    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targets, Map<String, DynamicProperty> fldProperties) {
        super(targets, fldProperties);
    }
}
