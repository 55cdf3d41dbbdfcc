/*
 * Gathers one business role parsed from an import sheet: its sheet row, header values kept as
 * strings, the target group, and four separate entry lists for common roles, dimension objects,
 * granted function permissions and disabled function permissions. Until they are filled, groupId
 * and operationTypeEnum stay null, so code that reads them must run after that step. The class is
 * not Serializable.
 */
package kd.bos.permission.model.perm.imp;

import java.util.List;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.busirole.BusiRoleDisFuncPerm;

/**
 * One business role read from an import sheet, with its entries. The check fills groupId (from
 * groupNum) and operationTypeEnum (add or update).
 */
public class BusiRoleImportBean {
    /**
     * Sheet row of the role header, separate from the lineNum each entry carries for its own row.
     */
    private int lineNum;
    private String number;
    private String name;
    private String userType;
    private String remark;
    /**
     * status and enable are kept as raw strings; this class does no parsing or range check on
     * them.
     */
    private String status;
    private String enable;
    private String groupNum;
    private String groupId;
    /**
     * Only the add-or-update choice is held here; nothing in the bean computes it.
     */
    private OperationTypeEnum operationTypeEnum;
    /**
     * Each list is stored and returned by reference as passed, with no copy and no substitution of
     * an empty list for null, so whether a role with no entries of a kind yields null or an empty
     * list depends on the caller that set it.
     */
    private List<BusiRoleComRole> comRoleList;
    private List<BusiRoleDimObj> dimObjList;
    private List<BusiRoleBcFuncPerm> bcFuncPermList;
    /**
     * Typed with the disabled subtype, so granted entries cannot be added here, even though the
     * subtype shares every field with them.
     */
    private List<BusiRoleDisFuncPerm> disFuncPermList;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public OperationTypeEnum getOperationTypeEnum() {
        return operationTypeEnum;
    }

    public void setOperationTypeEnum(OperationTypeEnum operationTypeEnum) {
        this.operationTypeEnum = operationTypeEnum;
    }

    public List<BusiRoleComRole> getComRoleList() {
        return comRoleList;
    }

    public void setComRoleList(List<BusiRoleComRole> comRoleList) {
        this.comRoleList = comRoleList;
    }

    public List<BusiRoleDimObj> getDimObjList() {
        return dimObjList;
    }

    public void setDimObjList(List<BusiRoleDimObj> dimObjList) {
        this.dimObjList = dimObjList;
    }

    public List<BusiRoleBcFuncPerm> getBcFuncPermList() {
        return bcFuncPermList;
    }

    public void setBcFuncPermList(List<BusiRoleBcFuncPerm> bcFuncPermList) {
        this.bcFuncPermList = bcFuncPermList;
    }

    public List<BusiRoleDisFuncPerm> getDisFuncPermList() {
        return disFuncPermList;
    }

    public void setDisFuncPermList(List<BusiRoleDisFuncPerm> disFuncPermList) {
        this.disFuncPermList = disFuncPermList;
    }
}
