/*
 * Mutable field permission: the app, entity and field it controls, its control mode and the id of
 * the entry it came from. Equality covers all five fields, so two permissions match only when
 * everything, the entry id included, is the same. Because every field is mutable and hashed,
 * changing one after the object is placed in a hash set or used as a map key loses that entry.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * A field permission: field of an entity and its control mode. All fields, the entry id too, take
 * part in equals.
 */
public class FieldPerm implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldPermEntryId;
    private String appId;
    private String entityNumber;
    private String fieldName;
    private String controlMode;

    public String getFieldPermEntryId() {
        return fieldPermEntryId;
    }

    public void setFieldPermEntryId(String fieldPermEntryId) {
        this.fieldPermEntryId = fieldPermEntryId;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FieldPerm that = (FieldPerm) o;
        // Example: two permissions on the same app, entity and field, both with the same control
        // mode, but with entry ids 1 and 2, are not equal, and a HashSet keeps both. Null fields
        // compare equal to null through Objects.equals.
        return Objects.equals(fieldPermEntryId, that.fieldPermEntryId) && Objects.equals(appId, that.appId) && Objects.equals(entityNumber, that.entityNumber) && Objects.equals(fieldName, that.fieldName) && Objects.equals(controlMode, that.controlMode);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects always get equal hash
        // codes.
        return Objects.hash(fieldPermEntryId, appId, entityNumber, fieldName, controlMode);
    }
}
