/*
 * Wraps one user-group id, and equality and hash code depend on that id alone, so equal ids
 * collapse to one entry in a hash set.
 */
package kd.bos.permission.model.perm.usrgrp;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user group.
 */
public class UsrGrp implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long userGroupId;

    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes keeps subclass instances from equaling a UsrGrp. Two groups whose ids
        // are both null are equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UsrGrp that = (UsrGrp) o;
        return Objects.equals(userGroupId, that.userGroupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userGroupId);
    }
}
