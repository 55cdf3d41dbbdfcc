package kd.bos.permission.model.perm.user;

import java.io.Serializable;

/**
 * A function permission (or disabled function permission) of a user on one dimension object.
 */
public class UserFuncDim implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
