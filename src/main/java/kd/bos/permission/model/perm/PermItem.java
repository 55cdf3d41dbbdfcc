/*
 * Identifies a permission item of an entity within an app as a value object, holding both ids and
 * numbers for the app and the item. equals and hashCode cover the same five fields, which keeps
 * the hash contract, so instances can serve as HashMap keys or HashSet members.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * A permission item of an entity in an app. All fields take part in equals, so records must be
 * filled the same way to compare equal.
 */
public class PermItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;
    private String appNumber;
    private String entityNumber;
    private String permItemId;
    private String permItemNumber;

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

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // PermItem, even when every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PermItem that = (PermItem) o;
        // Objects.equals treats two nulls as equal. A record with only ids set therefore equals
        // another with only ids set, but not one that also has its numbers filled.
        return Objects.equals(appId, that.appId) && Objects.equals(appNumber, that.appNumber) && Objects.equals(entityNumber, that.entityNumber) && Objects.equals(permItemId, that.permItemId) && Objects.equals(permItemNumber, that.permItemNumber);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields. Every field feeds the hash, so an instance must not be
        // changed through its setters while it sits in a hashed collection, or lookups will miss
        // it.
        return Objects.hash(appId, appNumber, entityNumber, permItemId, permItemNumber);
    }
}
