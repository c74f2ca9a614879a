// Stand-in for the host platform's type: an open form as its plug-ins see it; stubs.host.FormView plays it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);

    void sendFormAction(IFormView view);
}
