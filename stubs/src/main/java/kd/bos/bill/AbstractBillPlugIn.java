// Stand-in for the host platform's type: the base of bill plug-ins.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    public void afterCopyData(EventObject e) {
    }
}
