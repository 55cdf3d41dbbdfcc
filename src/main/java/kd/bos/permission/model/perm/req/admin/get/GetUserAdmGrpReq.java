/*
 * Six optional filter sets for admin-group users, all passed through the only constructor in a
 * fixed order. Users and admin groups can each be named by id or by number. Row ids are Strings
 * while user, group and scheme ids are Longs.
 */
package kd.bos.permission.model.perm.req.admin.get;

import java.io.Serializable;
import java.util.Set;

/**
 * Filters for the users in admin groups (perm_useradmingroup); a null set does not filter.
 */
public class GetUserAdmGrpReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * idSet is a Set<String>, while userIdSet, adminGroupIdSet and adminSchemeIdSet are Set<Long>.
     * An id must therefore be given in the type its own set declares.
     */
    private Set<String> idSet;
    private Set<Long> userIdSet;
    /**
     * A user can be named by userIdSet, by userNumSet, or by both. This class does not decide how
     * two non-null sets combine; the code reading the request does.
     */
    private Set<String> userNumSet;
    private Set<Long> adminGroupIdSet;
    private Set<String> adminGroupNumSet;
    private Set<Long> adminSchemeIdSet;

    /**
     * The parameter types alternate: String, Long, String, Long, String, Long. Swapping two
     * neighbours fails to compile. Swapping userNumSet with adminGroupNumSet compiles silently and
     * filters the wrong field.
     */
    public GetUserAdmGrpReq(Set<String> idSet, Set<Long> userIdSet, Set<String> userNumSet, Set<Long> adminGroupIdSet, Set<String> adminGroupNumSet, Set<Long> adminSchemeIdSet) {
        this.idSet = idSet;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
        this.adminGroupIdSet = adminGroupIdSet;
        this.adminGroupNumSet = adminGroupNumSet;
        this.adminSchemeIdSet = adminSchemeIdSet;
    }

    public Set<String> getIdSet() {
        return idSet;
    }

    public void setIdSet(Set<String> idSet) {
        this.idSet = idSet;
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

    public Set<Long> getAdminGroupIdSet() {
        return adminGroupIdSet;
    }

    public void setAdminGroupIdSet(Set<Long> adminGroupIdSet) {
        this.adminGroupIdSet = adminGroupIdSet;
    }

    public Set<String> getAdminGroupNumSet() {
        return adminGroupNumSet;
    }

    public void setAdminGroupNumSet(Set<String> adminGroupNumSet) {
        this.adminGroupNumSet = adminGroupNumSet;
    }

    public Set<Long> getAdminSchemeIdSet() {
        return adminSchemeIdSet;
    }

    public void setAdminSchemeIdSet(Set<Long> adminSchemeIdSet) {
        this.adminSchemeIdSet = adminSchemeIdSet;
    }
}
