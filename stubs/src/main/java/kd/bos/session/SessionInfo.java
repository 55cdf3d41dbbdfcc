// Stand-in for the host platform's online session record.
package kd.bos.session;

public class SessionInfo {

    private final String sessionId;
    private final String userId;

    public SessionInfo(String sessionId, String userId) {
        this.sessionId = sessionId;
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }
}
