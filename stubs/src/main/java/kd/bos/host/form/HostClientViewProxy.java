// Stand-in for the host platform's client proxy and form controller of a view: records what is sent to the client.
package kd.bos.host.form;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.IFormController;

public class HostClientViewProxy implements IClientViewProxy, IFormController {

    private final IFormView view;

    public HostClientViewProxy(IFormView view) {
        this.view = view;
    }

    @Override
    public void addAction(String actionName, Object param) {
        if ("addClientCallBack".equals(actionName) && param instanceof java.util.Map
                && view instanceof HostFormView) {
            // the client calls the form back under the name given, after the current event
            HostFormView hostView = (HostFormView) view;
            String name = String.valueOf(((java.util.Map<?, ?>) param).get("name"));
            FormHost.get().later(() -> {
                if (!hostView.isClosed()) {
                    kd.bos.form.events.ClientCallBackEvent evt = new kd.bos.form.events.ClientCallBackEvent(hostView, name);
                    hostView.fire(plugin -> plugin.clientCallBack(evt));
                }
            });
            return;
        }
        see("client action", actionName + " " + param);
        if ("closeWindow".equals(actionName) && view instanceof HostFormView) {
            // the client closes the page: no second beforeClosed; the parent hears closedCallBack
            HostFormView hostView = (HostFormView) view;
            FormHost.get().later(() -> FormHost.get().closeView(hostView, false));
        }
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        Control control = view.getControl(key);
        if (control instanceof FilterGrid && "setAddBtnStatus".equals(methodName) && args != null
                && args.length > 0 && args[0] instanceof Boolean) {
            // the client method takes "hidden"
            ((FilterGrid) control).setAddButtonVisible(!((Boolean) args[0]));
            return;
        }
        see("client call", key + "." + methodName + Arrays.toString(args == null ? new Object[0] : args));
    }

    @Override
    public void formClosedCallBack(IFormView childView) {
        see("close callback", childView == null ? "" : childView.getEntityId());
    }

    private void see(String kind, String text) {
        if (view instanceof HostFormView) {
            FormHost.get().see((HostFormView) view, kind, text);
        }
    }
}
