// Stand-in for the host platform's permission control settings of an entity.
package kd.bos.entity;

public class PermissionControlType {

    private boolean forbidDataPerm;

    public PermissionControlType() {
    }

    public PermissionControlType(boolean forbidDataPerm) {
        this.forbidDataPerm = forbidDataPerm;
    }

    /** Whether the entity takes no data permissions (data rules, operation rules). */
    public boolean isForbidDataPerm() {
        return forbidDataPerm;
    }

    public void setForbidDataPerm(boolean forbidDataPerm) {
        this.forbidDataPerm = forbidDataPerm;
    }
}
