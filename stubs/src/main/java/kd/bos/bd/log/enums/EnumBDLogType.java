// Stand-in for the host platform's business-log types.
package kd.bos.bd.log.enums;

public enum EnumBDLogType {
    /** the permission change log (t_perm_log) */
    PERM("PERM");

    private final String type;

    EnumBDLogType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
