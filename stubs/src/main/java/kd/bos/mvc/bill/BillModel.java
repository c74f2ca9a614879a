// Stand-in for the host platform's type: the data model of a bill form; stubs.host.DataModel plays it.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public abstract class BillModel extends AbstractFormDataModel {
}
