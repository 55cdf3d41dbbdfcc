// Stand-in for the host platform's upload event: the files the user uploaded into a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;
    private final String callbackKey;

    /**
     * @param urls one map a file: "url" (where the file can be read), "name", "size"; the
     *             listener may add "status" ("error" marks a failed file) and "visible"
     */
    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public String getCallbackKey() {
        return callbackKey;
    }
}
