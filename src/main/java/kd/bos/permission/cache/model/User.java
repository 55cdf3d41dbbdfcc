/*
 * Carries a user's id, number, user name, true name, phone and email as a mutable serializable
 * bean. dpId and position stay null unless a caller sets them. No equals or hashCode is defined,
 * so two User objects with the same fid are different keys in a map.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * A user with its basic data, and, where asked for, its main department and position.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * fid is a Long, so an unset id is null rather than 0.
     */
    private Long fid;
    private String fnumber;
    private String fusername;
    private String ftruename;
    private String fphone;
    private String femail;
    /**
     * dpId and position are filled only on request, so callers must handle null for both.
     */
    private Long dpId;
    private String position;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFusername() {
        return fusername;
    }

    public void setFusername(String fusername) {
        this.fusername = fusername;
    }

    public String getFtruename() {
        return ftruename;
    }

    public void setFtruename(String ftruename) {
        this.ftruename = ftruename;
    }

    public String getFphone() {
        return fphone;
    }

    public void setFphone(String fphone) {
        this.fphone = fphone;
    }

    public String getFemail() {
        return femail;
    }

    public void setFemail(String femail) {
        this.femail = femail;
    }

    public Long getDpId() {
        return dpId;
    }

    public void setDpId(Long dpId) {
        this.dpId = dpId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
