package kd.bos.permission.enums;

/**
 * What an imported row does to existing data: add a new record or update an existing one.
 */
public enum OperationTypeEnum {
    ADD,
    UPDATE
}
