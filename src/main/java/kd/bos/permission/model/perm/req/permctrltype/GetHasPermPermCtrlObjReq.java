/*
 * Names an administrator, a control type and candidate control objects, all passed through the
 * only constructor. Setters can change any of them later. Objects can be listed by id, by number,
 * or both.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.io.Serializable;
import java.util.Set;

/**
 * Asks which of the given control objects (by id or number) of a control type an administrator has
 * permission on.
 */
public class GetHasPermPermCtrlObjReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The control type that every id and number in the two sets is read against.
     */
    private String dimType;
    private Long userId;
    /**
     * Objects may be listed by Long id, by String number, or both. How two non-null sets combine
     * is decided by whatever reads this request.
     */
    private Set<Long> dimIdSet;
    private Set<String> dimNumSet;

    /**
     * The parameter order is dimType, userId, dimIdSet, dimNumSet. Each has a different type, so a
     * misplaced argument fails to compile.
     */
    public GetHasPermPermCtrlObjReq(String dimType, Long userId, Set<Long> dimIdSet, Set<String> dimNumSet) {
        this.dimType = dimType;
        this.userId = userId;
        this.dimIdSet = dimIdSet;
        this.dimNumSet = dimNumSet;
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
