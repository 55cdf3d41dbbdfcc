/*
 * Describes one assignment of users to user groups. The only constructor takes all four values, so
 * every instance starts from the arguments given, any of which may be null. The setters can
 * replace them later.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;

/**
 * Adds users to, or takes them out of, user groups: group id to user ids.
 */
public class UserGroupAssignUserReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Maps each group id to the set of user ids for that group. The map is stored by reference, so
     * later changes to the caller's map show through getGrpUsrMap.
     */
    private Map<Long, Set<Long>> grpUsrMap;
    private AssignModEnum assignMode;
    private GrpUsrFromTypeEnum fromType;
    /**
     * Free text, stored as given.
     */
    private String reason;

    public UserGroupAssignUserReq(Map<Long, Set<Long>> grpUsrMap, AssignModEnum assignMode, GrpUsrFromTypeEnum fromType, String reason) {
        this.grpUsrMap = grpUsrMap;
        this.assignMode = assignMode;
        this.fromType = fromType;
        this.reason = reason;
    }

    public Map<Long, Set<Long>> getGrpUsrMap() {
        return grpUsrMap;
    }

    public void setGrpUsrMap(Map<Long, Set<Long>> grpUsrMap) {
        this.grpUsrMap = grpUsrMap;
    }

    public AssignModEnum getAssignMode() {
        return assignMode;
    }

    public void setAssignMode(AssignModEnum assignMode) {
        this.assignMode = assignMode;
    }

    public GrpUsrFromTypeEnum getFromType() {
        return fromType;
    }

    public void setFromType(GrpUsrFromTypeEnum fromType) {
        this.fromType = fromType;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
