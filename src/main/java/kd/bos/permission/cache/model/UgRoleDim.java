/*
 * Carries one role assignment of a user group on a dimension, with its include-sub flag and
 * validity period, as a mutable serializable bean. Unlike the user-role row, it defines no equals
 * or hashCode, so two rows with identical values stay distinct in sets and maps.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A user-group-role-dimension row (t_perm_usrgrprole). includeSub is "1" or "0".
 */
public class UgRoleDim implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long usrGrpId;
    private String roleId;
    private Long dimId;
    private String dimType;
    /**
     * includeSub is text rather than a boolean, so a value that was never set stays null, which is
     * distinct from "0".
     */
    private String includeSub;
    /**
     * The setters store the caller's Date objects by reference, without copying them.
     */
    private Date starttime;
    private Date endtime;

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(String includeSub) {
        this.includeSub = includeSub;
    }

    public Date getStarttime() {
        return starttime;
    }

    public void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }
}
