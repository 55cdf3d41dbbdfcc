// Stand-in for the host platform's form view: records what the user would see.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    /** The open view with that page id, or null. */
    IFormView getView(String pageId);

    /** The open view with that page id, or null (the stand-in's views are the same either way). */
    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void invokeOperation(String operateKey);

    void setStatus(OperationStatus status);

    void updateView();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void openUrl(String url);

    void download(String url);
}
