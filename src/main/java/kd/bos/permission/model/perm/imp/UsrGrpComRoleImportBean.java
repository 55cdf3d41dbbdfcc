/*
 * Holds one parsed import-sheet row as plain mutable fields, each with a getter and setter that
 * store and return the value with no checks or conversion. It implements Serializable, so
 * instances can be serialized with all their field values.
 */
package kd.bos.permission.model.perm.imp;

import java.io.Serializable;
import java.util.Date;

/**
 * One user-group-common-role-dimension row read from an import sheet.
 */
public class UsrGrpComRoleImportBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so a bean whose line number was never set reports 0 rather than null.
     */
    private int lineNum;
    private String usrGrpNumber;
    private String roleNum;
    private String dimTypeBig;
    private String dimType;
    private String dimNum;
    /**
     * A Boolean wrapper with three states: true, false, or null when the cell was never set.
     * Unboxing a null into boolean throws NullPointerException, so test it with
     * Boolean.TRUE.equals(...).
     */
    private Boolean includeSub;
    /**
     * The setters keep the caller's Date object itself, so later changes to that Date show through
     * the getters. Nothing here compares startTime with endTime.
     */
    private Date startTime;
    private Date endTime;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
    }

    public String getRoleNum() {
        return roleNum;
    }

    public void setRoleNum(String roleNum) {
        this.roleNum = roleNum;
    }

    public String getDimTypeBig() {
        return dimTypeBig;
    }

    public void setDimTypeBig(String dimTypeBig) {
        this.dimTypeBig = dimTypeBig;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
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
