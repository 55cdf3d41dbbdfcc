package kd.bos.permission.model.perm.imp;

/**
 * One disabled function permission of a user read from an import sheet: the same columns as a
 * direct one ({@link UserDirectPermImportBean}).
 */
public class UserDisPermImportBean extends UserDirectPermImportBean {
    private static final long serialVersionUID = 1L;
}
