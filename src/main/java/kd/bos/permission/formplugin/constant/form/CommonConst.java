package kd.bos.permission.formplugin.constant.form;

/**
 * 权限表单公用常量：the common base of the permission forms' constant interfaces. Every constant
 * the forms use is declared in the interface that extends this one.
 */
public interface CommonConst {
}
