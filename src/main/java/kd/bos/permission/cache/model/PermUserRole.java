package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A user-role-dimension row (t_perm_userrole).
 * Two rows are equal when user, role, dimension, include-sub flag and period are equal; the row id
 * is not compared.
 */
public class PermUserRole implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long fuserid;
    private String froleid;
    private Long forgid;
    private String fdimtype;
    private String fisincludesuborg;
    private Date fstarttime;
    private Date fendtime;

    public Long getFuserid() {
        return fuserid;
    }

    public void setFuserid(Long fuserid) {
        this.fuserid = fuserid;
    }

    public String getFroleid() {
        return froleid;
    }

    public void setFroleid(String froleid) {
        this.froleid = froleid;
    }

    public Long getForgid() {
        return forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public String getFdimtype() {
        return fdimtype;
    }

    public void setFdimtype(String fdimtype) {
        this.fdimtype = fdimtype;
    }

    public String getFisincludesuborg() {
        return fisincludesuborg;
    }

    public void setFisincludesuborg(String fisincludesuborg) {
        this.fisincludesuborg = fisincludesuborg;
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
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PermUserRole that = (PermUserRole) o;
        return Objects.equals(fuserid, that.fuserid) && Objects.equals(froleid, that.froleid) && Objects.equals(forgid, that.forgid) && Objects.equals(fdimtype, that.fdimtype) && Objects.equals(fisincludesuborg, that.fisincludesuborg) && Objects.equals(fstarttime, that.fstarttime) && Objects.equals(fendtime, that.fendtime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fuserid, froleid, forgid, fdimtype, fisincludesuborg, fstarttime, fendtime);
    }

    /**
     * Compares the rows before and after a change. The result holds "del" (rows only in the
     * before list) and "add" (rows only in the after list), each a list.
     */
    public static Map<String, Object> logCompareMutiThread(List<PermUserRole> preList, List<PermUserRole> afterList) {
        return kd.bos.permission.log.model.LogDiff.delAndAdd(preList, afterList);
    }
}
