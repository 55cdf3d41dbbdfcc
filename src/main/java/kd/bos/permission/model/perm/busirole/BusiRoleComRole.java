/*
 * Links a business role, by its number, to one common role it contains, naming the common role by
 * both id and number and keeping the entry row id. lineNum is a primitive int, so an unset row
 * reads as 0. There is no equals, so identity decides comparison.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;

/**
 * A common role contained in a business role (entry of the role).
 */
public class BusiRoleComRole implements Serializable {
    private static final long serialVersionUID = 1L;

    private int lineNum;
    private String busiRoleNum;
    private String entryId;
    private String comRoleId;
    private String comRoleNumber;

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

    public String getComRoleId() {
        return comRoleId;
    }

    public void setComRoleId(String comRoleId) {
        this.comRoleId = comRoleId;
    }

    public String getComRoleNumber() {
        return comRoleNumber;
    }

    public void setComRoleNumber(String comRoleNumber) {
        this.comRoleNumber = comRoleNumber;
    }
}
