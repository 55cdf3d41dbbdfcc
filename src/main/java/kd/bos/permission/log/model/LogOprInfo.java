/*
 * Carries the descriptive values of an operation rule applied to one business object, for the
 * permission log: the rule's ids, name, flags and text, the operation, and the app and entity with
 * their names. Every value is a String set through its own setter, and the class holds no logic,
 * so the caller alone decides what each field contains and keeps related fields consistent.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

/**
 * An operation rule and the business object it is applied to, as written to the permission log.
 * The flags are "1" or "0".
 */
public class LogOprInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String operationRuleId;
    private String operationRuleObjId;
    private String name;
    /**
     * Like objenabled, these flags are kept as text; the class comment gives "1" or "0", but
     * nothing here checks or converts the value.
     */
    private String publicYesOrNo;
    private String presetYesOrNo;
    private String ruleText;
    private String operationKey;
    private String operation;
    private String appId;
    /**
     * The app and entity names sit beside appId and entityId and are not derived from them, so a
     * caller that changes an id must set the matching name as well.
     */
    private String appName;
    private String entityId;
    private String entityName;
    /**
     * Unlike the other fields this name is all lower case, so its accessors are getObjenabled and
     * setObjenabled, and bean or JSON mapping sees the property as objenabled.
     */
    private String objenabled;

    public String getOperationRuleId() {
        return operationRuleId;
    }

    public void setOperationRuleId(String operationRuleId) {
        this.operationRuleId = operationRuleId;
    }

    public String getOperationRuleObjId() {
        return operationRuleObjId;
    }

    public void setOperationRuleObjId(String operationRuleObjId) {
        this.operationRuleObjId = operationRuleObjId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublicYesOrNo() {
        return publicYesOrNo;
    }

    public void setPublicYesOrNo(String publicYesOrNo) {
        this.publicYesOrNo = publicYesOrNo;
    }

    public String getPresetYesOrNo() {
        return presetYesOrNo;
    }

    public void setPresetYesOrNo(String presetYesOrNo) {
        this.presetYesOrNo = presetYesOrNo;
    }

    public String getRuleText() {
        return ruleText;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getObjenabled() {
        return objenabled;
    }

    public void setObjenabled(String objenabled) {
        this.objenabled = objenabled;
    }
}
