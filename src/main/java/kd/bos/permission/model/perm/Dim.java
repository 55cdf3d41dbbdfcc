/*
 * Dimension object keyed by its Long id. The number and name are carried along but play no part in
 * equals or hashCode, so two Dim objects with the same id but different names or numbers count as
 * equal.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * A dimension object (control object of a control type) with its number and name.
 */
public class Dim implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dimId;
    private String dimNumber;
    private String dimName;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Dim that = (Dim) o;
        // Example: a Dim with id 5 and number A equals a Dim with id 5 and number B. In a HashSet
        // the second add returns false and the first object, with number A, is kept.
        return Objects.equals(dimId, that.dimId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimId);
    }
}
