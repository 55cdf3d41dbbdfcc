package kd.bos.permission.enums;

/**
 * How users are assigned to user groups.
 */
public enum AssignModEnum {
    /** The users are taken out of the groups. */
    ASSIGNMODE_CANCEL,
    /** The users are added to the groups; current members stay. */
    ASSIGNMODE_INCREMENT
}
