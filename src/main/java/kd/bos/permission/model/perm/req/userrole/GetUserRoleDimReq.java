/*
 * A mutable request bean that a caller fills with returnType and any of eight filter sets, either
 * all at once through the full constructor or one by one through the setters. The handler then
 * reads the values back through the getters. The class holds no logic, checks no value and never
 * copies the sets it is given.
 */
package kd.bos.permission.model.perm.req.userrole;

import java.io.Serializable;
import java.util.Set;

/**
 * Filters for the user-role-dimension rows; a null set does not filter. mainIdSet holds row ids;
 * returnType chooses the shape of the result.
 */
public class GetUserRoleDimReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Reads 0 when the no-argument constructor is used, and no value is checked here.
     */
    private int returnType;
    private Set<String> mainIdSet;
    private Set<Long> userIdSet;
    private Set<String> userNumSet;
    private Set<String> roleIdSet;
    private Set<String> roleNumSet;
    private Set<String> dimTypeSet;
    private Set<Long> dimIdSet;
    private Set<String> dimNumSet;

    /**
     * Leaves every set null and returnType 0, so the setters must fill the fields afterwards.
     */
    public GetUserRoleDimReq() {
    }

    /**
     * Stores each set reference as given, so later changes to a caller's set show in this request.
     * For Java serialization, each set passed must be of a serializable implementation.
     */
    public GetUserRoleDimReq(int returnType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumSet, Set<String> roleIdSet, Set<String> roleNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet, Set<String> dimNumSet) {
        this.returnType = returnType;
        this.mainIdSet = mainIdSet;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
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

    /**
     * Returns the stored set itself, not a copy, so changes made through it alter the request. The
     * other getters behave the same.
     */
    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }

    public Set<String> getUserNumSet() {
        return userNumSet;
    }

    public void setUserNumSet(Set<String> userNumSet) {
        this.userNumSet = userNumSet;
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
