/*
 * A mutable bean of a text record id, a Long user id, a text role id, a dimension type and a Long
 * dimension id. It has no equals or hashCode, so instances compare by identity.
 */
package kd.bos.permission.model.perm.userrole;

import java.io.Serializable;

/**
 * A common role of a user on one dimension object.
 */
public class UserRoleDim implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Held as text, unlike userId and dimId, which are Long, and null until set.
     */
    private String id;
    private Long userId;
    private String roleId;
    private String dimType;
    private Long dimId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }
}
