/*
 * Identity holder for an admin group. Equality and hash code depend on the Long id alone, and
 * equals requires exactly the same class, so two groups with equal ids collapse to one in a set or
 * as a map key. Two groups whose ids are both null also count as equal.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * An admin group.
 */
public class AdmGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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
        AdmGroup that = (AdmGroup) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
