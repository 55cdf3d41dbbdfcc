package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

/**
 * Users an administrator is in charge of: either all users, or the listed user ids.
 */
public class UserScopeResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean allUser;
    private List<Long> userIDs;

    public boolean isAllUser() {
        return allUser;
    }

    public void setAllUser(boolean allUser) {
        this.allUser = allUser;
    }

    public List<Long> getUserIDs() {
        return userIDs;
    }

    public void setUserIDs(List<Long> userIDs) {
        this.userIDs = userIDs;
    }
}
