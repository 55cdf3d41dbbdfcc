/*
 * Holds one function-permission entry of a common role. It stores the role by id and number, the
 * entry row id, the cloud number, and the app and permission item by id and number, plus the
 * entity number. Each id field sits beside a number field for the same thing, and nothing in this
 * class keeps the two halves of a pair consistent. No equals is defined, so identical entries are
 * not merged.
 */
package kd.bos.permission.model.perm.comrole;

import java.io.Serializable;

/**
 * A function permission of a common role (entry of the role). lineNum is the import sheet row.
 */
public class ComRoleFuncPerm implements Serializable {
    private static final long serialVersionUID = 1L;

    private String roleId;
    private String roleNumber;
    /**
     * Primitive int defaulting to 0, so an unset row cannot be told apart from an explicit 0.
     */
    private int lineNum;
    private String entryId;
    /**
     * cloudNumber has no id partner here, unlike the role, app and permission item.
     */
    private String cloudNumber;
    private String appId;
    private String appNumber;
    private String entityNumber;
    private String permItemId;
    private String permItemNumber;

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

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }
}
