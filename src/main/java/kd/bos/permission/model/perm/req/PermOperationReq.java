/*
 * Carries the inputs of one operation run by the permission services as mutable fields. Unlike
 * most request types in this package it does not implement Serializable. The after-save request
 * classes extend it, and two of them add a per-user map of added rows. Only the implicit
 * no-argument constructor exists, so every field starts null and callers set what the operation
 * needs. A PermLogReq can be nested here for the log details.
 */
package kd.bos.permission.model.perm.req;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.enums.EnumsImportType;

/**
 * An operation run by the permission services: the form and entity, the data, the permission-log
 * settings and the cache clearing. Flags are "1" or "0".
 */
public class PermOperationReq {
    private String curAppNum;
    private String curFormNum;
    private String operEntnum;
    private String operationKey;
    /**
     * The array is stored and returned as the same object. Changing an element through
     * getDataEntities changes the data this request carries.
     */
    private DynamicObject[] dataEntities;
    /**
     * Unlike the String flags below, this flag is a Boolean wrapper. It is null until set, and
     * unboxing a null throws NullPointerException.
     */
    private Boolean entSavePermlog;
    /**
     * needClearAllCache and alreadyCheckBusiParam are String flags. Comparing them as
     * "1".equals(req.getNeedClearAllCache()) gives false for a null field instead of throwing.
     */
    private String needClearAllCache;
    private String alreadyCheckBusiParam;
    /**
     * These four fields share names with busiType, op, opbtn and interfaceMethod in PermLogReq.
     * Nothing here copies values between them, so setting one side leaves the other unchanged.
     */
    private String permLogBusiType;
    private String permLogOp;
    private String permLogOpbtn;
    private String permLogInterfaceMethod;
    private PermLogReq permLogReq;
    /**
     * Null until set, like every field of this class.
     */
    private EnumsImportType enumsImportType;
    /**
     * The set is held by reference, so the caller's set is the one read later.
     */
    private Set<String> mainIdSet;

    public String getCurAppNum() {
        return curAppNum;
    }

    public void setCurAppNum(String curAppNum) {
        this.curAppNum = curAppNum;
    }

    public String getCurFormNum() {
        return curFormNum;
    }

    public void setCurFormNum(String curFormNum) {
        this.curFormNum = curFormNum;
    }

    public String getOperEntnum() {
        return operEntnum;
    }

    public void setOperEntnum(String operEntnum) {
        this.operEntnum = operEntnum;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public Boolean getEntSavePermlog() {
        return entSavePermlog;
    }

    public void setEntSavePermlog(Boolean entSavePermlog) {
        this.entSavePermlog = entSavePermlog;
    }

    public String getNeedClearAllCache() {
        return needClearAllCache;
    }

    public void setNeedClearAllCache(String needClearAllCache) {
        this.needClearAllCache = needClearAllCache;
    }

    public String getAlreadyCheckBusiParam() {
        return alreadyCheckBusiParam;
    }

    public void setAlreadyCheckBusiParam(String alreadyCheckBusiParam) {
        this.alreadyCheckBusiParam = alreadyCheckBusiParam;
    }

    public String getPermLogBusiType() {
        return permLogBusiType;
    }

    public void setPermLogBusiType(String permLogBusiType) {
        this.permLogBusiType = permLogBusiType;
    }

    public String getPermLogOp() {
        return permLogOp;
    }

    public void setPermLogOp(String permLogOp) {
        this.permLogOp = permLogOp;
    }

    public String getPermLogOpbtn() {
        return permLogOpbtn;
    }

    public void setPermLogOpbtn(String permLogOpbtn) {
        this.permLogOpbtn = permLogOpbtn;
    }

    public String getPermLogInterfaceMethod() {
        return permLogInterfaceMethod;
    }

    public void setPermLogInterfaceMethod(String permLogInterfaceMethod) {
        this.permLogInterfaceMethod = permLogInterfaceMethod;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }

    public EnumsImportType getEnumsImportType() {
        return enumsImportType;
    }

    public void setEnumsImportType(EnumsImportType enumsImportType) {
        this.enumsImportType = enumsImportType;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }
}
