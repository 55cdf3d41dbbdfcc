package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * The data rules (new model) of a subject (user, user group) on its dimension objects, as
 * compared by the data-rule log.
 */
public class DimNewDrWrapper implements Serializable {
    private static final long serialVersionUID = 1L;
}
