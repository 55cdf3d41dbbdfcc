package kd.bos.permission.formplugin.enumeration;

import kd.bos.permission.enums.MultiLangEnumBridge;

/**
 * Kept for compatibility only.
 */
@Deprecated
public enum OperationTypeEnum {

    DELETE("delete", new MultiLangEnumBridge("删除", "OperationTypeEnum_2", "bos-permission-formplugin"));

    private String type;

    private String description;

    OperationTypeEnum(String type, MultiLangEnumBridge description) {
        this.type = type;
        // The description is loaded once, when the enum is initialized, and is kept as a plain
        // string from then on.
        this.description = description.loadKDString();
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
