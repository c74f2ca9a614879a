// Stand-in for the host platform's type: the base of base-data plug-ins.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
