package kd.bos.permission.model.perm.userbusirole;

import java.io.Serializable;

/**
 * A business role of a user, with its validity period.
 */
public class UserBusiRole implements Serializable {
    private static final long serialVersionUID = 1L;
}
