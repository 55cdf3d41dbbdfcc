/*
 * A plain mutable bean of seven fields, filled and read only through its getters and setters. It
 * defines no equals or hashCode, so two instances with the same field values stay distinct in sets
 * and maps.
 */
package kd.bos.permission.model.perm.user;

import java.io.Serializable;

/**
 * A function permission (or disabled function permission) of a user on one dimension object.
 */
public class UserFuncDim implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so userId and dimId are null when never set.
     */
    private Long userId;
    private String dimType;
    private Long dimId;
    /**
     * Primitive, so it reads false when never set, unlike the boxed ids.
     */
    private boolean includeSub;
    private String appId;
    private String entityNumber;
    private String permItemId;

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

    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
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

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
