// Stand-in for the host platform's type: the base of print plug-ins; the hooks do nothing until overridden.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;

public class AbstractPrintServicePlugin {
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
    }

    public void afterOutputElement(OutputElementArgs e) {
    }
}
