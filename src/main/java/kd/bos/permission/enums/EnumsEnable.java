package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values of the "enable" field of permission data ("1" enabled, "0" disabled).
 */
public enum EnumsEnable {
    ENABLE("1", new MultiLangEnumBridge("可用", "EnumsEnable_0", "bos-permission-cache")),
    DISABLE("0", new MultiLangEnumBridge("禁用", "EnumsEnable_1", "bos-permission-cache"));

    private final String type;

    private final MultiLangEnumBridge bridge;

    EnumsEnable(String type, MultiLangEnumBridge bridge) {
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
        for (EnumsEnable one : values()) {
            map.put(one.getType(), one.getName());
        }
        return map;
    }
}
