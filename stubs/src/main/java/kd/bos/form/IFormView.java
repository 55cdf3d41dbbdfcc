// Stand-in for the host platform's form view: records what the user would see.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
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

    /** Brings the page to the front: it becomes the current form. */
    void activate();

    void invokeOperation(String operateKey);

    /** Runs the operation with the option; its result (a cancelled operation fails). */
    kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    void setStatus(OperationStatus status);

    void updateView();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showErrMessage(String errorCode, String message);

    void showLoading(LocaleString tip);

    void hideLoading();

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    /**
     * A confirm box with a detail text, a kind and own button captions (MessageBoxResult value to
     * caption): the stand-in shows the message and the captions.
     */
    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, java.util.Map<Integer, String> buttonCaptions) {
        StringBuilder text = new StringBuilder(message == null ? "" : message);
        if (detail != null && !detail.isEmpty()) {
            text.append(" (").append(detail).append(')');
        }
        if (buttonCaptions != null && !buttonCaptions.isEmpty()) {
            text.append(" buttons ").append(new java.util.TreeMap<>(buttonCaptions).values());
        }
        showConfirm(text.toString(), options, callBack);
    }

    /** A confirm box of a kind (its icon and wording). */
    default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack) {
        showConfirm(message, options, callBack);
    }

    /** As the six-argument box, with a custom value that comes back with the answer (getCustomVaule). */
    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, java.util.Map<Integer, String> buttonCaptions, String customValue) {
        if (callBack != null) {
            callBack.setCustomValue(customValue);
        }
        showConfirm(message, detail, options, confirmType, callBack, buttonCaptions);
    }

    void openUrl(String url);

    void download(String url);

    /** A service of the view: its page cache, client proxy or form controller. */
    @SuppressWarnings("unchecked")
    default <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == IClientViewProxy.class || type == kd.bos.mvc.form.IFormController.class) {
            return (T) new kd.bos.host.form.HostClientViewProxy(this);
        }
        return null;
    }

    /** The main (outermost) view this view was opened from. */
    default IFormView getMainView() {
        IFormView v = this;
        while (v.getParentView() != null) {
            v = v.getParentView();
        }
        return v;
    }

    /** Sends this view's pending client actions with the other view's response (nothing to do here). */
    default void sendFormAction(IFormView view) {
    }

    default void showOperationResult(kd.bos.entity.operate.result.OperationResult result) {
        showOperationResult(result, null);
    }

    /** The operation result box: its message and each error or validation message. */
    default void showOperationResult(kd.bos.entity.operate.result.OperationResult result, String operateName) {
        if (result == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(operateName == null ? "" : operateName + ": ");
        sb.append(result.getMessage() == null ? (result.isSuccess() ? "success" : "failed") : result.getMessage());
        for (kd.bos.entity.operate.result.IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            String no = info.getPkValue() == null ? null : result.getBillNos().get(info.getPkValue());
            sb.append(" | ").append(no == null ? (info.getTitle() == null ? "" : info.getTitle() + ": ") : no + ": ")
                .append(info.getMessage());
        }
        showMessage(sb.toString());
    }

    /** Changes a control's metadata on the client (caption "text"/"title", width "w" ...): the stand-in shows the change. */
    default void updateControlMetadata(String key, java.util.Map<String, Object> metadata) {
        if (!(this instanceof kd.bos.host.form.HostFormView)) {
            return;
        }
        java.util.Map<String, Object> shown = new java.util.TreeMap<>();
        for (java.util.Map.Entry<String, Object> e : metadata.entrySet()) {
            Object v = e.getValue();
            shown.put(e.getKey(), v instanceof kd.bos.dataentity.entity.LocaleString
                ? ((kd.bos.dataentity.entity.LocaleString) v).getLocaleValue() : v);
        }
        kd.bos.host.form.HostFormView view = (kd.bos.host.form.HostFormView) this;
        view.getHost().see(view, "control metadata", key + " " + shown);
    }
}
