/*
 * Carries one common role of a business role for the permission log.
 * PermBusiRoleLogHelper.getCommonRoleList fills each instance from a row, taking the role id and
 * the role's fenable value as text, and keeps them in the business role's entry order.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A common role, as written to the permission log. enable is "1" or "0".
 */
public class LogCommonRole implements Serializable {
    private static final long serialVersionUID = 1L;

    private String roleId;
    private String enable;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Only the role id is compared, so two entries for the same role are equal even when their
        // enable flags differ.
        LogCommonRole that = (LogCommonRole) o;
        return Objects.equals(roleId, that.roleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleId);
    }
}
