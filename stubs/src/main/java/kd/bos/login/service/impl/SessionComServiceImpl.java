// Stand-in for the host platform's session service: records which users were forced offline and why.
package kd.bos.login.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.SessionComService;

/**
 * There are no live sessions in the stand-in: each forced logout is recorded (user id and reason)
 * so the host can show it.
 */
public class SessionComServiceImpl implements SessionComService {

    private static final Log logger = LogFactory.getLog(SessionComServiceImpl.class);

    private static final List<String> REMOVED = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void removeSessionByUserId(List<String> userIds, String reason, boolean notify) {
        if (userIds == null) {
            return;
        }
        for (String userId : userIds) {
            REMOVED.add(userId + ": " + reason);
            logger.info("session removed: user " + userId + " (" + reason + ")");
        }
    }

    /** The forced logouts so far, "userId: reason", oldest first. */
    public static List<String> removedSessions() {
        synchronized (REMOVED) {
            return new ArrayList<>(REMOVED);
        }
    }
}
