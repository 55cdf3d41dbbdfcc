/*
 * Holds one granted function-permission entry of a business role: the role by number, the entry
 * row id, and the app, entity and permission item, each by id and number where given. It
 * implements the setter interface shared with the disabled-entry subclass, so one fill routine can
 * populate either kind. No equals is defined, so sets do not merge duplicates.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;

/**
 * A function permission of a business role (entry of the role).
 */
public class BusiRoleBcFuncPerm implements Serializable, BusiRoleFuncPermEntry {
    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so it reads 0 until set. Its setter is not part of BusiRoleFuncPermEntry, so
     * code that fills entries through that interface cannot set it.
     */
    private int lineNum;
    private String busiRoleNum;
    private String entryId;
    private String appId;
    private String appNumber;
    private String entityNumber;
    private String permItemId;
    private String permItemNumber;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getBusiRoleNum() {
        return busiRoleNum;
    }

    public void setBusiRoleNum(String busiRoleNum) {
        this.busiRoleNum = busiRoleNum;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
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
