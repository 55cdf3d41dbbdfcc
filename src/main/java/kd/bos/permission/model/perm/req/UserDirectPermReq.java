package kd.bos.permission.model.perm.req;

import java.io.Serializable;

/**
 * Asks for the direct function permissions of a user in one control type.
 */
public class UserDirectPermReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long userId;
    private String dimType;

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
}
