/*
 * Carries a return-shape selector and five optional filter sets for user-business-role rows, all
 * passed through the only constructor. Setters can change any of them later. Users and business
 * roles can each be named by id or by number.
 */
package kd.bos.permission.model.perm.req.userbusirole;

import java.io.Serializable;
import java.util.Set;

/**
 * Filters for the user-business-role rows; a null set does not filter.
 */
public class GetUserBusiRoleReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Has no default from a no-argument constructor here, because the only constructor requires
     * it. This class does not define which values it accepts.
     */
    private int returnType;
    /**
     * Row ids as Strings.
     */
    private Set<String> mainIdSet;
    private Set<Long> userIdSet;
    private Set<String> userNumSet;
    /**
     * Business-role ids are Strings, unlike userIdSet, which holds Long ids.
     */
    private Set<String> busiRoleIdSet;
    private Set<String> busiRoleNumSet;

    /**
     * After returnType, the parameter types run String, Long, String, String, String. Swapping
     * userNumSet, busiRoleIdSet or busiRoleNumSet among themselves, or with mainIdSet, compiles
     * without error.
     */
    public GetUserBusiRoleReq(int returnType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumSet, Set<String> busiRoleIdSet, Set<String> busiRoleNumSet) {
        this.returnType = returnType;
        this.mainIdSet = mainIdSet;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
        this.busiRoleIdSet = busiRoleIdSet;
        this.busiRoleNumSet = busiRoleNumSet;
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

    public Set<String> getBusiRoleIdSet() {
        return busiRoleIdSet;
    }

    public void setBusiRoleIdSet(Set<String> busiRoleIdSet) {
        this.busiRoleIdSet = busiRoleIdSet;
    }

    public Set<String> getBusiRoleNumSet() {
        return busiRoleNumSet;
    }

    public void setBusiRoleNumSet(Set<String> busiRoleNumSet) {
        this.busiRoleNumSet = busiRoleNumSet;
    }
}
