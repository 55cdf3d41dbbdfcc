/*
 * Each constant pairs a string code with a description that its bridge localises each time it is
 * read.
 */
package kd.bos.permission.enums;

/**
 * Where a user-group member row comes from.
 */
public enum GrpUsrFromTypeEnum {
    HAND_ADD("1", new MultiLangEnumBridge("手工分配", "GrpUsrFromTypeEnum_0", "bos-permission-cache")),
    UG_HAND_SYNC("2", new MultiLangEnumBridge("用户组手动同步", "GrpUsrFromTypeEnum_1", "bos-permission-cache"));

    private final String code;

    private final MultiLangEnumBridge bridge;

    GrpUsrFromTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * The code is a string: "1" for hand assignment, "2" for manual user-group sync.
     */
    public String getCode() {
        return code;
    }

    public String getDesc() {
        return bridge.loadKDString();
    }
}
