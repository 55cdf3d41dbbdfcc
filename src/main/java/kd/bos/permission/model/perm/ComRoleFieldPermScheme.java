/*
 * Mutable record of a field-permission scheme assigned to a common role for one app and entity. It
 * has plain accessors only, and equals is not overridden, so two instances with the same values
 * stay distinct in sets and maps.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * A field-permission scheme assigned to a common role for one app and entity.
 */
public class ComRoleFieldPermScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The scheme id is a Long, while the role id, app id and entity number are strings. Callers
     * must convert when they match these against each other.
     */
    private Long id;
    private String roleId;
    private String appId;
    private String entityNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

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
