// Stand-in for the host platform's form show parameter: what to open and how.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Carries what to open and how: ids, caption, status (new by default), open style, close callback
 * and custom parameters. The form configuration is loaded from the metadata cache on the first
 * request made while a form id is set, then kept. The map factory reads only formId and caption
 * and ignores other keys. hasRight and enableUserReentrant are stored but never read here.
 */
public class FormShowParameter {

    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new HashMap<>();
    private boolean hasRight;
    private boolean enableUserReentrant;
    private FormConfig formConfig;

    /** A show parameter from a map of its properties (formId, caption, status ...). */
    public static FormShowParameter createFormShowParameter(Map<String, Object> param) {
        FormShowParameter fsp = new FormShowParameter();
        if (param != null) {
            if (param.get("formId") != null) {
                fsp.setFormId(String.valueOf(param.get("formId")));
            }
            if (param.get("caption") != null) {
                fsp.setCaption(String.valueOf(param.get("caption")));
            }
        }
        return fsp;
    }

    /** The form's runtime configuration (from its metadata), kept with this parameter once asked for. */
    public FormConfig getFormConfig() {
        if (formConfig == null && formId != null) {
            formConfig = FormMetadataCache.getFormConfig(formId);
        }
        return formConfig;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<String, Object>() : customParams;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setEnableUserReentrant(boolean enableUserReentrant) {
        this.enableUserReentrant = enableUserReentrant;
    }

    private String serviceAppId;
    private String checkRightAppId;

    /** The app whose services the form runs in. */
    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    /** The app in which the user's rights on the form are checked. */
    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }
}
