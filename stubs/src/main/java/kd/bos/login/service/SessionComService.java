// Stand-in for the host platform's session service: ends the sessions of users.
package kd.bos.login.service;

import java.util.List;

public interface SessionComService {

    /**
     * Ends every session of these users, so they must log in again.
     *
     * @param userIds the users
     * @param reason  shown to the users and logged
     * @param notify  whether the users are told before being logged out
     */
    void removeSessionByUserId(List<String> userIds, String reason, boolean notify);
}
