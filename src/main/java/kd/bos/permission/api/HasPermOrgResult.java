package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

/**
 * Organisations a user has permission on: either all organisations, or the listed org ids.
 */
public class HasPermOrgResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> hasPermOrgs;

    private boolean allOrgPerm;

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public void setHasPermOrgs(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public void setAllOrgPerm(boolean allOrgPerm) {
        this.allOrgPerm = allOrgPerm;
    }
}
