// Stand-in for the host platform's online session list: the one session of the user logged in to the script.
package kd.bos.session;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;

public class SessionQuery {

    public static List<SessionInfo> getUserSessions(String accountId) {
        List<SessionInfo> sessions = new ArrayList<>();
        RequestContext rc = RequestContext.get();
        if (rc != null && rc.getUserId() != null) {
            sessions.add(new SessionInfo("script", rc.getUserId()));
        }
        return sessions;
    }
}
