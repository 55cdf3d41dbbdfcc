package kd.bos.permission.model.perm.usrgrprole;

import java.io.Serializable;

/**
 * A common role of a user group on one dimension object, with its validity period.
 */
public class UsrGrpRoleDim implements Serializable {
    private static final long serialVersionUID = 1L;
}
