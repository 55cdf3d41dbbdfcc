/*
 * Gathers one common role parsed from an import sheet: its sheet row, header values, and paired
 * fields for business domain, user type, creating admin group and role group, plus lists of the
 * role's admin groups and function permissions. Each pair holds the value as read next to its
 * resolved id, so code that reads ids must run after they are filled. The bean is Serializable,
 * which also requires every list element to be serializable when it is actually serialized.
 */
package kd.bos.permission.model.perm.imp;

import java.io.Serializable;
import java.util.List;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;

/**
 * One common role read from an import sheet, with its admin groups and function permissions. The
 * check fills the ids from the numbers and names, and operationTypeEnum (add or update).
 */
public class ComRoleImportBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int lineNum;
    /**
     * Role id, kept beside number; neither is derived from the other in this class.
     */
    private String id;
    private String number;
    private String name;
    /**
     * bizDomainNumber is the value as read; bizDomainId beside it holds the matching id.
     */
    private String bizDomainNumber;
    private String bizDomainId;
    /**
     * userTypeName and userType form a pair: the name as read and the resolved value.
     */
    private String userTypeName;
    private String userType;
    /**
     * createAdminGrp holds the id matching createAdminGrpName; both are plain strings.
     */
    private String createAdminGrpName;
    private String createAdminGrp;
    /**
     * useScope is kept as a raw string, with no validation here.
     */
    private String useScope;
    private String remark;
    private String enable;
    private String groupNum;
    private String groupId;
    /**
     * dimTypeId has no name or number partner in this bean, unlike the other id fields.
     */
    private String dimTypeId;
    private OperationTypeEnum operationTypeEnum;
    /**
     * Both lists are stored by reference, so later changes a caller makes to a passed list show
     * through the bean.
     */
    private List<ComRoleAdminGrp> comRoleAdminGrpList;
    private List<ComRoleFuncPerm> funcPermList;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getBizDomainNumber() {
        return bizDomainNumber;
    }

    public void setBizDomainNumber(String bizDomainNumber) {
        this.bizDomainNumber = bizDomainNumber;
    }

    public String getBizDomainId() {
        return bizDomainId;
    }

    public void setBizDomainId(String bizDomainId) {
        this.bizDomainId = bizDomainId;
    }

    public String getUserTypeName() {
        return userTypeName;
    }

    public void setUserTypeName(String userTypeName) {
        this.userTypeName = userTypeName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getCreateAdminGrpName() {
        return createAdminGrpName;
    }

    public void setCreateAdminGrpName(String createAdminGrpName) {
        this.createAdminGrpName = createAdminGrpName;
    }

    public String getCreateAdminGrp() {
        return createAdminGrp;
    }

    public void setCreateAdminGrp(String createAdminGrp) {
        this.createAdminGrp = createAdminGrp;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    public String getDimTypeId() {
        return dimTypeId;
    }

    public void setDimTypeId(String dimTypeId) {
        this.dimTypeId = dimTypeId;
    }

    public OperationTypeEnum getOperationTypeEnum() {
        return operationTypeEnum;
    }

    public void setOperationTypeEnum(OperationTypeEnum operationTypeEnum) {
        this.operationTypeEnum = operationTypeEnum;
    }

    public List<ComRoleAdminGrp> getComRoleAdminGrpList() {
        return comRoleAdminGrpList;
    }

    public void setComRoleAdminGrpList(List<ComRoleAdminGrp> comRoleAdminGrpList) {
        this.comRoleAdminGrpList = comRoleAdminGrpList;
    }

    public List<ComRoleFuncPerm> getFuncPermList() {
        return funcPermList;
    }

    public void setFuncPermList(List<ComRoleFuncPerm> funcPermList) {
        this.funcPermList = funcPermList;
    }
}
