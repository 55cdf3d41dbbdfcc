// Stand-in for the host platform's enterprise chat plug-in: records the chat the user asked to start.
package kd.bos.form.plugin;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.host.form.HostFormView;

public class YzjContextMenuClickPlugin extends AbstractFormPlugin {

    /** Asks the chat service to do something (e.g. "createAndChat" with the members' open ids); the host records the request. */
    public void yzjInterface(String method, Map<String, Object> data) {
        String text = method + " " + (data == null ? "{}" : new TreeMap<>(data).toString());
        if (getView() instanceof HostFormView) {
            HostFormView view = (HostFormView) getView();
            view.getHost().see(view, "chat request", text);
        }
    }
}
