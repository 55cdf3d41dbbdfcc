package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the multi-dimension assign forms as kept in the page cache between loading and saving:
 * the subject (user, role or user group), the dimension object, include-sub flag and validity
 * period, and what the save must do with it.
 */
public class DimUserEdit implements Serializable {
    private static final long serialVersionUID = 1L;

    private DataStatus dataStatus;
    private String dimType;
    private Long dimId;
    private Long userId;
    private String roleId;
    private Long usrGrpId;
    private Boolean includeSub;
    private Date startTime;
    private Date endTime;

    public DataStatus getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(DataStatus dataStatus) {
        this.dataStatus = dataStatus;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * What the save does with the row.
     */
    public enum DataStatus {
        /** Loaded and unchanged. */
        NONE,
        INSERT,
        UPDATE,
        DELETE
    }
}
