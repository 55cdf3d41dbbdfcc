// Stand-in for the host platform's form view: records what the user would see.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * One open page: its show parameter, metadata, model, page cache, plug-in instances, controls
 * (created on first use from the form metadata) and the control states set by the plug-ins.
 */
public class HostFormView implements IFormView {

    private final FormHost host;
    private final FormShowParameter parameter;
    private final FormMeta meta;
    private final String pageId;
    private final HostFormView parent;
    private final HostPageCache pageCache;
    private HostDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Boolean>> rowEnable = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    public HostFormView(FormHost host, FormShowParameter parameter, FormMeta meta, String pageId, HostFormView parent) {
        this.host = host;
        this.parameter = parameter;
        this.meta = meta;
        this.pageId = pageId;
        this.parent = parent;
        this.pageCache = new HostPageCache(pageId);
    }

    // ---- host side ----

    public FormHost getHost() {
        return host;
    }

    public FormMeta getMeta() {
        return meta;
    }

    public void setModel(HostDataModel model) {
        this.model = model;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Runs the action on each plug-in, in metadata order. */
    public void fire(Consumer<AbstractFormPlugin> action) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            action.accept(plugin);
        }
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public void fireBeforeDeleteRow(kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e) {
        fire(p -> p.beforeDeleteRow(e));
    }

    public void fireAfterDeleteRow(AfterDeleteRowEventArgs e) {
        fire(p -> p.afterDeleteRow(e));
    }

    public Map<String, Control> getCreatedControls() {
        return controls;
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnableStates() {
        return enable;
    }

    public Map<String, Map<Integer, Boolean>> getRowEnableStates() {
        return rowEnable;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public void markClosed() {
        closed = true;
    }

    /** The control type for a key that the metadata does not name. */
    protected String defaultControlType(String key) {
        if (meta.isEntry(key)) {
            return "EntryGrid";
        }
        if (meta.isBasedata(key)) {
            return "BasedataEdit";
        }
        if (meta.isField(key)) {
            return "FieldEdit";
        }
        return "Control";
    }

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.list.", "kd.bos.form.container.", "kd.bos.report.", "kd.bos.filter."};

    private Control createControl(String key) {
        String type = meta.getControlType(key);
        if (type == null) {
            type = defaultControlType(key);
        }
        Control control = null;
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Class<?> cls = Class.forName(pkg + type);
                if (Control.class.isAssignableFrom(cls)) {
                    control = (Control) cls.getDeclaredConstructor().newInstance();
                    break;
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + type + " for " + key, e);
            }
        }
        if (control == null) {
            System.err.println("[host] no control class " + type + " for key " + key + "; a plain Control is used");
            control = new Control();
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return meta.getEntity();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** Host side: the model with its host members. */
    public HostDataModel getHostModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** Host side: the view that opened this one; null for a top-level view (opened from the main page). */
    public HostFormView getOpener() {
        return parent;
    }

    @Override
    public IFormView getParentView() {
        // a top-level view was opened from the main page
        return parent == null ? host.getMainPage() : parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return opening && getPageId().equals(pageId) ? null : host.findView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return opening && getPageId().equals(pageId) ? null : host.findView(pageId);
    }

    /**
     * While the form is being opened (until afterBindData has run) its page is not yet in the
     * session: looking it up by its own page id finds nothing.
     */
    private boolean opening = true;

    /** Host side: the form's opening events have run. */
    public void opened() {
        this.opening = false;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        HostFormView open = parameter.getPageId() == null ? null : host.findView(parameter.getPageId());
        if (parameter.getOpenStyle() != null && open == null
                && parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InCurrentForm) {
            host.later(() -> host.replaceView(this, parameter));
            return;
        }
        host.later(() -> host.openChild(this, parameter));
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        host.closeView(this);
    }

    @Override
    public void activate() {
        host.activate(this);
    }

    @Override
    public void invokeOperation(String operateKey) {
        host.doOperation(this, operateKey);
    }

    @Override
    public kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey,
            kd.bos.dataentity.OperateOption option) {
        kd.bos.entity.operate.result.OperationResult result = host.doOperation(this, operateKey, option);
        if (result == null) {
            result = new kd.bos.entity.operate.result.OperationResult();
            result.setSuccess(false);
        }
        return result;
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /**
     * Both updateView overloads do nothing in this stub. The platform's view pushes the model's
     * current values to the client: all of them, or only those of the given key.
     */
    @Override
    public void updateView() {
        // the stand-in shows the model as it is at print time
    }

    @Override
    public void updateView(String key) {
        // the stand-in shows the model as it is at print time
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            rowEnable.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(rowIndex, enable);
        }
    }

    @Override
    public void showMessage(String message) {
        host.see(this, "message", message);
    }

    @Override
    public void showErrorNotification(String message) {
        host.see(this, "error", message);
    }

    @Override
    public void showErrMessage(String errorCode, String message) {
        host.see(this, "error message", message + (errorCode == null || errorCode.isEmpty() ? "" : " (" + errorCode + ")"));
    }

    @Override
    public void showLoading(LocaleString tip) {
        host.see(this, "loading", tip == null ? "" : tip.toString());
    }

    /**
     * Nothing is recorded here when the mask is hidden, while showLoading is recorded. The
     * platform removes the loading mask from the client page.
     */
    @Override
    public void hideLoading() {
        // the loading mask is gone; nothing left to show
    }

    @Override
    public void showTipNotification(String message) {
        host.see(this, "tip", message);
    }

    /**
     * The delay is ignored in this stub, which records the same tip as the one-argument call. The
     * platform uses the delay as how long the tip stays shown.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        host.see(this, "success", message);
    }

    /**
     * As with the tip, the delay is ignored here and only the message is recorded. The platform
     * uses it for how long the notification stays shown.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        host.confirmAsked(this, message, options, callBack);
    }

    @Override
    public void openUrl(String url) {
        host.see(this, "url opened", url);
    }

    @Override
    public void download(String url) {
        host.see(this, "download", url);
    }

    /** The event source handed to lifecycle events. */
    public EventObject event() {
        return new EventObject(this);
    }

    @Override
    public String toString() {
        return meta.getFormId() + "(" + pageId + ")";
    }
}
