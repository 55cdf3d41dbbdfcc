/*
 * Names an administrator, a control type and a group of target users, all passed through the only
 * constructor. Setters can change any of them later. Target users can be given by id, by number,
 * or both.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.io.Serializable;
import java.util.Set;

/**
 * Asks which of the given users (by id or number) an administrator has permission on, in a control
 * type.
 */
public class GetHasPermUserReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimType;
    /**
     * userId is the single administrator, while targetUserIdSet holds the users being checked. One
     * is a Long and the other a Set<Long>, so mixing them up fails to compile.
     */
    private Long userId;
    private Set<Long> targetUserIdSet;
    /**
     * Target users may be listed by Long id, by String number, or both. How two non-null sets
     * combine is decided by whatever reads this request.
     */
    private Set<String> targetUserNumSet;

    /**
     * The order is dimType, userId, targetUserIdSet, targetUserNumSet. Every parameter has a
     * different type.
     */
    public GetHasPermUserReq(String dimType, Long userId, Set<Long> targetUserIdSet, Set<String> targetUserNumSet) {
        this.dimType = dimType;
        this.userId = userId;
        this.targetUserIdSet = targetUserIdSet;
        this.targetUserNumSet = targetUserNumSet;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Set<Long> getTargetUserIdSet() {
        return targetUserIdSet;
    }

    public void setTargetUserIdSet(Set<Long> targetUserIdSet) {
        this.targetUserIdSet = targetUserIdSet;
    }

    public Set<String> getTargetUserNumSet() {
        return targetUserNumSet;
    }

    public void setTargetUserNumSet(Set<String> targetUserNumSet) {
        this.targetUserNumSet = targetUserNumSet;
    }
}
