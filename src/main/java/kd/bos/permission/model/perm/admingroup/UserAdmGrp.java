/*
 * Carries a user's display name together with the name of an admin group. It holds names only,
 * with no ids, and defines no equality beyond identity.
 */
package kd.bos.permission.model.perm.admingroup;

import java.io.Serializable;

/**
 * A user in an admin group (perm_useradmingroup).
 */
public class UserAdmGrp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String trueName;
    private String adminGroupName;

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    public String getAdminGroupName() {
        return adminGroupName;
    }

    public void setAdminGroupName(String adminGroupName) {
        this.adminGroupName = adminGroupName;
    }
}
