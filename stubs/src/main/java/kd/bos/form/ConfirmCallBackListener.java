// Stand-in for the host platform's confirm callback: which answer handler hears the user's reply.
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    private String customValue;

    /** Host side: the custom value the confirm box was shown with; it comes back with the answer. */
    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** Host side: the plug-in that asked, or null for every plug-in of the form. */
    public Object getPlugin() {
        return plugin;
    }
}
