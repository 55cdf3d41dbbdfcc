/*
 * Mutable row linking a common role to an admin group. It stores both the ids and the numbers of
 * the role and the group, all as strings, and nothing checks that an id and its number agree.
 * There is no equals or hashCode override, so two rows with the same values are still different
 * objects in sets and maps.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * An admin group a common role is published to (entry of the role), and whether that group may
 * modify the role. lineNum is the import sheet row.
 */
public class ComRoleAdminGrp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String roleId;
    private String roleNumber;
    /**
     * Primitive, so a row built without a sheet position reads as 0 rather than null.
     */
    private int lineNum;
    private String entryId;
    private String adminGroupId;
    private String adminGroupNumber;
    /**
     * Boxed, and isModifiable returns the Boolean itself, so an unset flag comes back as null.
     * Unboxing it, for example in an if condition, then throws a NullPointerException.
     */
    private Boolean modifiable;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(String adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public String getAdminGroupNumber() {
        return adminGroupNumber;
    }

    public void setAdminGroupNumber(String adminGroupNumber) {
        this.adminGroupNumber = adminGroupNumber;
    }

    public Boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(Boolean modifiable) {
        this.modifiable = modifiable;
    }
}
