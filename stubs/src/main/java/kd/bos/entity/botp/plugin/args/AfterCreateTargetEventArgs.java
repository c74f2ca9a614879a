// Stand-in for the host platform's type: a conversion made its (empty) target bills.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterCreateTargetEventArgs extends ConvertPluginEventArgs {
    public AfterCreateTargetEventArgs(ExtendedDataEntitySet targets, Map<String, DynamicProperty> fldProperties) {
        super(targets, fldProperties);
    }
}
