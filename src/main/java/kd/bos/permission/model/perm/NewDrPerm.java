/*
 * Holds one data-rule binding as a plain serializable value: the app, the entity number and the
 * permission item the rule applies to, plus the data rule's id. It defines no equals or hashCode,
 * so two instances with the same values still count as different in sets and maps.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * A data rule (new model) on a permission item of an entity.
 */
public class NewDrPerm implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNumber;
    private String permItemId;
    /**
     * Boxed Long, so it stays null until a value is set.
     */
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

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
