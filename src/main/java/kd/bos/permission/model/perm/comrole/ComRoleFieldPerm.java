/*
 * Holds one field-level permission of a common role: the role id, the app and entity the field
 * belongs to, the field name and the control mode applied to it. All values are strings, and with
 * no equals defined, two entries for the same field stay distinct in collections.
 */
package kd.bos.permission.model.perm.comrole;

import java.io.Serializable;

/**
 * A field permission of a common role.
 */
public class ComRoleFieldPerm implements Serializable {
    private static final long serialVersionUID = 1L;

    private String roleId;
    private String appId;
    private String entityNumber;
    private String fieldName;
    /**
     * Kept as a free string; this class does not check its value.
     */
    private String controlMode;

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

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }
}
