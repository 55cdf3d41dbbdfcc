package kd.bos.permission.model.perm.usrgrprole;

import java.io.Serializable;

/**
 * A common role of a user group on one dimension object.
 */
public class UsrGrpRoleDim implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private Long usrGrpId;
    private String roleId;
    private String dimType;
    private Long dimId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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
}
