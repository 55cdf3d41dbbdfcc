// Stand-in for the host platform's close callback: which plug-in hears that a child form closed.
package kd.bos.form;

public class CloseCallBack {

    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
