package kd.bos.permission.model.perm.busirole;

/**
 * A function permission entry of a business role, granted (BusiRoleBcFuncPerm) or hidden
 * (BusiRoleDisFuncPerm): what PermBusiRoleHelper fills in from either entry table.
 */
public interface BusiRoleFuncPermEntry {

    void setBusiRoleNum(String busiRoleNum);

    void setEntryId(String entryId);

    void setAppId(String appId);

    void setAppNumber(String appNumber);

    void setEntityNumber(String entityNumber);

    void setPermItemId(String permItemId);

    void setPermItemNumber(String permItemNumber);
}
