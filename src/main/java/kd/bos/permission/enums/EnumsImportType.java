package kd.bos.permission.enums;

/**
 * Import types chosen in the import dialog (option "importtype").
 */
public enum EnumsImportType {
    NEW("new"),
    OVERRIDE("override"),
    OVERRIDENEW("overridenew");

    private final String type;

    EnumsImportType(String type) {
        this.type = type;
    }

    /**
     * The constant for an import type code, or null when the code is unknown (or null).
     */
    public static EnumsImportType getImportTypeEnum(Object importType) {
        if (null == importType) {
            return null;
        }
        String code = importType.toString();
        for (EnumsImportType one : values()) {
            if (one.type.equals(code)) {
                return one;
            }
        }
        return null;
    }
}
