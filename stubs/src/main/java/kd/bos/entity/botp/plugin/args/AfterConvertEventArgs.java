// Stand-in for the host platform's type: a conversion made its target bills.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
