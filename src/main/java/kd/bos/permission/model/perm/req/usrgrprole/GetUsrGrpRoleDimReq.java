/*
 * Has the same shape as the user-role request, with user-group id and number sets in place of the
 * user sets. It is a mutable bean of a return-type code and eight filter sets, filled by the full
 * constructor or the setters and read back through the getters. It does no checking and makes no
 * copies.
 */
package kd.bos.permission.model.perm.req.usrgrprole;

import java.io.Serializable;
import java.util.Set;

/**
 * Filters for the user-group-role-dimension rows; a null set does not filter. mainIdSet holds row
 * ids; returnType chooses the shape of the result.
 */
public class GetUsrGrpRoleDimReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Zero unless set, and no value is checked here.
     */
    private int returnType;
    private Set<String> mainIdSet;
    /**
     * Group ids are held as Long and group numbers as text. The two sets are independent, and
     * nothing here keeps them consistent.
     */
    private Set<Long> usrGrpIdSet;
    private Set<String> usrGrpNumSet;
    private Set<String> roleIdSet;
    private Set<String> roleNumSet;
    private Set<String> dimTypeSet;
    private Set<Long> dimIdSet;
    private Set<String> dimNumSet;

    public GetUsrGrpRoleDimReq() {
    }

    /**
     * Keeps the references it is given, so a caller that later edits one of these sets edits this
     * request too. For the request to serialize, every set passed must be a serializable
     * implementation.
     */
    public GetUsrGrpRoleDimReq(int returnType, Set<String> mainIdSet, Set<Long> usrGrpIdSet, Set<String> usrGrpNumSet, Set<String> roleIdSet, Set<String> roleNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet, Set<String> dimNumSet) {
        this.returnType = returnType;
        this.mainIdSet = mainIdSet;
        this.usrGrpIdSet = usrGrpIdSet;
        this.usrGrpNumSet = usrGrpNumSet;
        this.roleIdSet = roleIdSet;
        this.roleNumSet = roleNumSet;
        this.dimTypeSet = dimTypeSet;
        this.dimIdSet = dimIdSet;
        this.dimNumSet = dimNumSet;
    }

    public int getReturnType() {
        return returnType;
    }

    public void setReturnType(int returnType) {
        this.returnType = returnType;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }

    /**
     * Returns the held set, not a copy, and it is null when never set.
     */
    public Set<Long> getUsrGrpIdSet() {
        return usrGrpIdSet;
    }

    public void setUsrGrpIdSet(Set<Long> usrGrpIdSet) {
        this.usrGrpIdSet = usrGrpIdSet;
    }

    public Set<String> getUsrGrpNumSet() {
        return usrGrpNumSet;
    }

    public void setUsrGrpNumSet(Set<String> usrGrpNumSet) {
        this.usrGrpNumSet = usrGrpNumSet;
    }

    public Set<String> getRoleIdSet() {
        return roleIdSet;
    }

    public void setRoleIdSet(Set<String> roleIdSet) {
        this.roleIdSet = roleIdSet;
    }

    public Set<String> getRoleNumSet() {
        return roleNumSet;
    }

    public void setRoleNumSet(Set<String> roleNumSet) {
        this.roleNumSet = roleNumSet;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public void setDimTypeSet(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public void setDimIdSet(Set<Long> dimIdSet) {
        this.dimIdSet = dimIdSet;
    }

    public Set<String> getDimNumSet() {
        return dimNumSet;
    }

    public void setDimNumSet(Set<String> dimNumSet) {
        this.dimNumSet = dimNumSet;
    }
}
