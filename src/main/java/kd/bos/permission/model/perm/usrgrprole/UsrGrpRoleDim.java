package kd.bos.permission.model.perm.usrgrprole;

import kd.bos.permission.cache.model.UgRoleDim;

/**
 * A common role of a user group on one dimension object: the row of t_perm_usrgrprole with its
 * record id.
 */
public class UsrGrpRoleDim extends UgRoleDim {
    private static final long serialVersionUID = 1L;

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
