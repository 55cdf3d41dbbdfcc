package kd.bos.permission.model.perm.imp;

import java.io.Serializable;

/**
 * One disabled function permission of a user read from an import sheet.
 */
public class UserDisPermImportBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int lineNum;
    private String userNumber;
    private String dimTypeBig;
    private String dimType;
    private String dimNum;
    private Boolean includeSub;
    private String appNumber;
    private String entityNumber;
    private String permItemNumber;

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

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }
}
