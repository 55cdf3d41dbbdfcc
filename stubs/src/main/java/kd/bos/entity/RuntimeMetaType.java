// Stand-in for the host platform's runtime metadata kinds (the ftype of t_meta_entity rows).
package kd.bos.entity;

public enum RuntimeMetaType {

    /** An entity's permission control types (fkey 'CtrlType'; fdata names the dimensions such as DIM_ORG). */
    PermissionControlType(9);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
