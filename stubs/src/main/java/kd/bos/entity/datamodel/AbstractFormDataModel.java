// Stand-in for the host platform's type: the base of form data models; stubs.host.DataModel plays it.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
