package kd.bos.permission.log.model;

import java.io.Serializable;

/**
 * A data rule (old model) of a role, for the permission log.
 */
public class LogOldDataRule implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
