package kd.bos.permission.model.perm.busirole;

/**
 * A disabled function permission of a business role (entry of the role): the same values as a
 * function permission ({@link BusiRoleBcFuncPerm}).
 */
public class BusiRoleDisFuncPerm extends BusiRoleBcFuncPerm {
    private static final long serialVersionUID = 1L;
}
