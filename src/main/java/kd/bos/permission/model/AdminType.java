package kd.bos.permission.model;

/**
 * Virtual administrator types (perm_admin.admintype): toString gives the stored value.
 */
public enum AdminType {
    Administrator("1");

    private final String value;

    AdminType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
