package kd.bos.permission.enums;

/**
 * Change state of a cached data-rule entry against the stored data.
 */
public enum EnumsDataChangeType {
    /** Unchanged since loaded. */
    DEFAULT,
    ADD,
    UPDATE,
    DEL
}
