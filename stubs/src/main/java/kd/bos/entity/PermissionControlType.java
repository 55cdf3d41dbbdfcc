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

    private boolean controlFunction = true;
    private boolean emptyObject;
    private String dimension;

    /** Whether the entity's functions are permission-controlled. */
    public boolean isControlFunction() {
        return controlFunction;
    }

    public void setControlFunction(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }

    /** Whether the entity is controlled without a dimension object. */
    public boolean isEmptyObject() {
        return emptyObject;
    }

    public void setEmptyObject(boolean emptyObject) {
        this.emptyObject = emptyObject;
    }

    /** The permission control type (dimension entity) of the entity, e.g. bos_org. */
    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }
}
