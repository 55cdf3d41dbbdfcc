/*
 * Mutable pair of an app id and an entity number that names a field-permission scheme. It has no
 * id and no equals override, so two schemes holding the same pair are distinct objects in sets and
 * maps.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * A field-permission scheme of an app and entity.
 */
public class FieldPermScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNumber;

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
}
