/*
 * A mutable answer bean of one flag and two user sets that callers fill through the setters and
 * read through the getters, with no logic between them.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.io.Serializable;
import java.util.Set;

/**
 * The users an administrator has permission on in a control type: all, or the listed ones.
 */
public class GetHasPermUserResp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, and both user sets start null.
     */
    private boolean hasAllPerm;
    /**
     * Ids and numbers are held separately, and no code here matches one set to the other.
     */
    private Set<Long> hasPermUserIdSet;
    private Set<String> hasPermUserNumSet;

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public void setHasAllPerm(boolean hasAllPerm) {
        this.hasAllPerm = hasAllPerm;
    }

    public Set<Long> getHasPermUserIdSet() {
        return hasPermUserIdSet;
    }

    public void setHasPermUserIdSet(Set<Long> hasPermUserIdSet) {
        this.hasPermUserIdSet = hasPermUserIdSet;
    }

    public Set<String> getHasPermUserNumSet() {
        return hasPermUserNumSet;
    }

    public void setHasPermUserNumSet(Set<String> hasPermUserNumSet) {
        this.hasPermUserNumSet = hasPermUserNumSet;
    }
}
