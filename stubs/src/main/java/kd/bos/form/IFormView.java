// Stand-in for the host platform's type: an open form as its plug-ins see it; stubs.host.FormView plays it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IPageCache getPageCache();

    void showErrorNotification(String message);

    void showTipNotification(String message);

    /** A tip shown for that many milliseconds. */
    void showTipNotification(String message, int duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int milliseconds);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void download(String url);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);

    void updateView(String key, int row);

    void sendFormAction(IFormView view);

    /** The open form of that page id: this one, or a form it showed. */
    IFormView getView(String pageId);

    String getEntityId();

    String getPageId();
}
