/*
 * Holds one business-role assignment row as a mutable serializable bean. Its equals and hashCode
 * look at the role, the user and both period dates, so hash-based collections can tell whether the
 * same assignment appears twice, whatever the row ids.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A user assigned to a business role (row of t_perm_bizroleuser), with its validity period.
 * Two rows are equal when role, user and period are equal; the row id is not compared.
 */
public class BizRoleUser implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Because fid is left out of equals and hashCode, adding two rows that differ only in fid to a
     * HashSet keeps just the first one.
     */
    private Long fid;
    private Long fbizroleid;
    private Long fuserid;
    /**
     * The setters and constructor store the caller's Date objects by reference, so changing a date
     * after the row is in a hash-based collection changes its hash code.
     */
    private Date fstarttime;
    private Date fendtime;

    public BizRoleUser() {
    }

    /**
     * Every field is assigned as given, with no null checks, so any of the five may be null.
     */
    public BizRoleUser(Long fid, Long fbizroleid, Long fuserid, Date fstarttime, Date fendtime) {
        this.fid = fid;
        this.fbizroleid = fbizroleid;
        this.fuserid = fuserid;
        this.fstarttime = fstarttime;
        this.fendtime = fendtime;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getFbizroleid() {
        return fbizroleid;
    }

    public void setFbizroleid(Long fbizroleid) {
        this.fbizroleid = fbizroleid;
    }

    public Long getFuserid() {
        return fuserid;
    }

    public void setFuserid(Long fuserid) {
        this.fuserid = fuserid;
    }

    public Date getFstarttime() {
        return fstarttime;
    }

    public void setFstarttime(Date fstarttime) {
        this.fstarttime = fstarttime;
    }

    public Date getFendtime() {
        return fendtime;
    }

    public void setFendtime(Date fendtime) {
        this.fendtime = fendtime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass is used instead of instanceof, so an instance of a subclass never equals a
        // plain BizRoleUser.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BizRoleUser that = (BizRoleUser) o;
        // Objects.equals treats two nulls as equal, so two rows that both lack, say, an end time
        // can still match.
        return Objects.equals(fbizroleid, that.fbizroleid) && Objects.equals(fuserid, that.fuserid) && Objects.equals(fstarttime, that.fstarttime) && Objects.equals(fendtime, that.fendtime);
    }

    @Override
    public int hashCode() {
        // This hashes the same four fields that equals compares, which keeps equal rows in the
        // same hash bucket.
        return Objects.hash(fbizroleid, fuserid, fstarttime, fendtime);
    }
}
