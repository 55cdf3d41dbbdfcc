// Stand-in for the host platform's session of open views: finds an open view by its page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.form.FormHost;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view with that page id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : FormHost.get().findView(pageId);
    }

    /** The open view with that page id, or null. */
    public IFormView getView(String pageId) {
        return getViewNoPlugin(pageId);
    }
}
