/*
 * Flat, mutable record of an entity together with the app and cloud it belongs to, each held as
 * id, number or name strings. It has no logic and no equals override, so two records are equal
 * only when they are the same object.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * An entity (form) with the app and cloud it belongs to.
 */
public class Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The cloud has only an id and a name, while the app and the entity each also carry a number.
     * All eight fields start as null and are set independently, so nothing here keeps the app
     * fields consistent with the app id.
     */
    private String cloudId;
    private String cloudName;
    private String appId;
    private String appNumber;
    private String appName;
    /**
     * The entity id and the entity number are separate strings. Code that looks entities up must
     * use the one that matches the key it holds.
     */
    private String entityId;
    private String entityNumber;
    private String entityName;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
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

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
