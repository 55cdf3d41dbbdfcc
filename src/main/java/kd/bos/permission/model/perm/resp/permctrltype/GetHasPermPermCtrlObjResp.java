/*
 * Carries an all-or-listed answer as a flag plus parallel id and number sets, filled through the
 * setters and read back through the getters.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.io.Serializable;
import java.util.Set;

/**
 * The control objects of a control type an administrator has permission on: all, or the listed ones.
 */
public class GetHasPermPermCtrlObjResp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * False by default, and the two sets stay null until they are set.
     */
    private boolean hasAllPerm;
    /**
     * Set independently of hasPermDimNumSet, and nothing here keeps the id and number sets in
     * step.
     */
    private Set<Long> hasPermDimIdSet;
    private Set<String> hasPermDimNumSet;

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public void setHasAllPerm(boolean hasAllPerm) {
        this.hasAllPerm = hasAllPerm;
    }

    public Set<Long> getHasPermDimIdSet() {
        return hasPermDimIdSet;
    }

    public void setHasPermDimIdSet(Set<Long> hasPermDimIdSet) {
        this.hasPermDimIdSet = hasPermDimIdSet;
    }

    public Set<String> getHasPermDimNumSet() {
        return hasPermDimNumSet;
    }

    public void setHasPermDimNumSet(Set<String> hasPermDimNumSet) {
        this.hasPermDimNumSet = hasPermDimNumSet;
    }
}
