package kd.bos.permission.log.model;

/**
 * A disabled function permission of a user on one dimension object, as written to the permission
 * log: the same values as a function permission ({@link LogDimFunc}).
 */
public class LogDimDis extends LogDimFunc {
    private static final long serialVersionUID = 1L;
}
