/*
 * Holder for a group of common roles, identified only by its string id, with equals and hashCode
 * both built on that id.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * A group of common roles.
 */
public class ComRoleGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ComRoleGroup that = (ComRoleGroup) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the single value in an array, giving 31 plus the id's hash code, or
        // just 31 when the id is null.
        return Objects.hash(id);
    }
}
