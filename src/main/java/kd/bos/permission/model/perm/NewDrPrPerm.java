/*
 * Holds one data-rule binding keyed by a property rather than by a permission item. It stores the
 * app and entity, the property key, an entity number tied to that property and the data rule's id.
 * It defines no equals or hashCode, so comparison is by reference.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * A data rule (new model) on a base-data property of an entity.
 */
public class NewDrPrPerm implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNumber;
    private String propKey;
    /**
     * Entity number linked to the property at propKey. It is held apart from entityNumber, which
     * is the entity the rule is on.
     */
    private String propEntNum;
    private Long dataRuleId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
