package kd.bos.permission.model.perm.userrole;

import java.io.Serializable;

/**
 * A common role of a user on one dimension object, with its validity period.
 */
public class UserRoleDim implements Serializable {
    private static final long serialVersionUID = 1L;
}
