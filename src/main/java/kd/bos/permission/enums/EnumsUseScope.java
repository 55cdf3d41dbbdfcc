package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Use scope of a common role ("usescope"): private, assigned to the listed admin groups, or public.
 */
public enum EnumsUseScope {
    PRIVATE("0", new MultiLangEnumBridge("私有", "EnumsUseScope_0", "bos-permission-cache")),
    ASSIGN("1", new MultiLangEnumBridge("分配", "EnumsUseScope_1", "bos-permission-cache")),
    PUBLIC("2", new MultiLangEnumBridge("公开", "EnumsUseScope_2", "bos-permission-cache"));

    private final String type;

    private final MultiLangEnumBridge bridge;

    EnumsUseScope(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Code to (localised) name of every constant, in declaration order.
     */
    public static Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>(values().length);
        for (EnumsUseScope one : values()) {
            map.put(one.getType(), one.getName());
        }
        return map;
    }
}
