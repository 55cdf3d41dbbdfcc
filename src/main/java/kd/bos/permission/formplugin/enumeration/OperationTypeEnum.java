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

    private MultiLangEnumBridge descriptionBridge;

    OperationTypeEnum(String type, MultiLangEnumBridge description) {
        this.type = type;
        // The description is also loaded once, when the enum is initialized; getDescription
        // loads it again in the current language on each call.
        this.description = description.loadKDString();
        this.descriptionBridge = description;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return descriptionBridge.loadKDString();
    }
}
