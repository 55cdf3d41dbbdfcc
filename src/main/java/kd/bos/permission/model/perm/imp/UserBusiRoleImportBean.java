/*
 * Holds one row assigning a user to a business role, both named by number as read from the sheet,
 * with an optional validity window. Both dates are java.util.Date objects stored by reference, so
 * mutating a passed Date later changes this bean's value.
 */
package kd.bos.permission.model.perm.imp;

import java.io.Serializable;
import java.util.Date;

/**
 * One user-business-role row read from an import sheet.
 */
public class UserBusiRoleImportBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int lineNum;
    private String userNumber;
    private String busiRoleNum;
    /**
     * Either bound may be null; this class does not check that startTime precedes endTime.
     */
    private Date startTime;
    private Date endTime;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getBusiRoleNum() {
        return busiRoleNum;
    }

    public void setBusiRoleNum(String busiRoleNum) {
        this.busiRoleNum = busiRoleNum;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
