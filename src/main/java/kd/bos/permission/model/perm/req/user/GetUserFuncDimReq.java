/*
 * Carries a return-shape selector and eleven optional filter sets for users' direct function
 * permissions. It can be built empty and filled through setters, or built with every value in one
 * call. GetUserDisFuncDimReq extends it and passes the same twelve arguments to the full
 * constructor. A change to that parameter list therefore has to be mirrored in the subclass
 * constructor.
 */
package kd.bos.permission.model.perm.req.user;

import java.io.Serializable;
import java.util.Set;

/**
 * Filters for the direct function permissions of users; a null set does not filter. mainIdSet
 * holds row ids; returnType chooses the shape of the result.
 */
public class GetUserFuncDimReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so it is 0 when the no-argument constructor is used and never set. This
     * class does not define which values it accepts.
     */
    private int returnType;
    /**
     * Row ids are held as Strings here, whereas userIdSet and dimIdSet hold Long ids.
     */
    private Set<String> mainIdSet;
    /**
     * Users, apps, permission items and control objects can each be named by id or by number
     * through paired sets. This class does not decide how the two sets of a pair combine when both
     * are non-null.
     */
    private Set<Long> userIdSet;
    private Set<String> userNumSet;
    private Set<String> appIdSet;
    private Set<String> appNumSet;
    private Set<String> entNumSet;
    private Set<String> permItemIdSet;
    private Set<String> permItemNumSet;
    /**
     * Filters by control-type values. dimIdSet and dimNumSet name the objects within those types.
     */
    private Set<String> dimTypeSet;
    private Set<Long> dimIdSet;
    private Set<String> dimNumSet;

    /**
     * Leaves every set null and returnType 0. The no-argument constructor of GetUserDisFuncDimReq
     * calls it implicitly, so removing it breaks that subclass.
     */
    public GetUserFuncDimReq() {
    }

    /**
     * Nine of the twelve parameters are Set<String>. Swapping neighbours such as appIdSet and
     * appNumSet, or permItemIdSet and permItemNumSet, compiles silently and filters on the wrong
     * field.
     */
    public GetUserFuncDimReq(int returnType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumSet, Set<String> appIdSet, Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemIdSet, Set<String> permItemNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet, Set<String> dimNumSet) {
        this.returnType = returnType;
        this.mainIdSet = mainIdSet;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
        this.appIdSet = appIdSet;
        this.appNumSet = appNumSet;
        this.entNumSet = entNumSet;
        this.permItemIdSet = permItemIdSet;
        this.permItemNumSet = permItemNumSet;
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

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }

    public Set<String> getAppNumSet() {
        return appNumSet;
    }

    public void setAppNumSet(Set<String> appNumSet) {
        this.appNumSet = appNumSet;
    }

    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public void setEntNumSet(Set<String> entNumSet) {
        this.entNumSet = entNumSet;
    }

    public Set<String> getPermItemIdSet() {
        return permItemIdSet;
    }

    public void setPermItemIdSet(Set<String> permItemIdSet) {
        this.permItemIdSet = permItemIdSet;
    }

    public Set<String> getPermItemNumSet() {
        return permItemNumSet;
    }

    public void setPermItemNumSet(Set<String> permItemNumSet) {
        this.permItemNumSet = permItemNumSet;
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
