/*
 * Records that a field-permission scheme is assigned to a user on one dimension object. The object
 * is identified by dimension type and id, with a flag for including subordinates. Equality and
 * hashing use all five fields, so two assignments that differ only in includeSub are separate
 * entries in a set.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * A field-permission scheme assigned directly to a user on one dimension object.
 */
public class UserFieldPermScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long userId;
    private String dimType;
    private Long dimId;
    /**
     * Boxed Boolean: null, TRUE and FALSE are three distinct values for equals, so null does not
     * match FALSE.
     */
    private Boolean includeSub;
    private Long fieldPermSchemeId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public Long getFieldPermSchemeId() {
        return fieldPermSchemeId;
    }

    public void setFieldPermSchemeId(Long fieldPermSchemeId) {
        this.fieldPermSchemeId = fieldPermSchemeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserFieldPermScheme that = (UserFieldPermScheme) o;
        // Comparing dimType as well as dimId keeps the same numeric id under two dimension types
        // apart.
        return Objects.equals(userId, that.userId) && Objects.equals(dimType, that.dimType) && Objects.equals(dimId, that.dimId) && Objects.equals(includeSub, that.includeSub) && Objects.equals(fieldPermSchemeId, that.fieldPermSchemeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, dimType, dimId, includeSub, fieldPermSchemeId);
    }
}
