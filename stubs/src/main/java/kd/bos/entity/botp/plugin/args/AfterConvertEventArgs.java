// Stand-in for the host platform's type: a conversion made and mapped its target bills.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs extends ConvertPluginEventArgs {
    public AfterConvertEventArgs(ExtendedDataEntitySet targets, Map<String, DynamicProperty> fldProperties) {
        super(targets, fldProperties);
    }
}
