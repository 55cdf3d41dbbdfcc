/*
 * Wraps one user id, and equals and hashCode both use only that id. Instances with the same id
 * therefore act as one key in hash sets and maps.
 */
package kd.bos.permission.model.perm.user;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user as picked on the permission forms.
 */
public class PermUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // PermUser.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PermUser that = (PermUser) o;
        return Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId);
    }
}
