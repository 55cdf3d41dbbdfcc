/*
 * Each constant pairs its stored one-letter code with text localised on each read. getMap returns
 * code to name in declaration order: "A", "B", then "C".
 */
package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values of the data status field ("status") of permission data.
 */
public enum EnumsDataStatus {
    SAVE("A", new MultiLangEnumBridge("暂存", "EnumsDataStatus_0", "bos-permission-cache")),
    SUBMIT("B", new MultiLangEnumBridge("已提交", "EnumsDataStatus_1", "bos-permission-cache")),
    AUDIT("C", new MultiLangEnumBridge("已审核", "EnumsDataStatus_2", "bos-permission-cache"));

    private final String type;

    private final MultiLangEnumBridge bridge;

    EnumsDataStatus(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // The bridge looks the text up again on every call, so the name follows the current
        // language rather than the one at class load.
        return bridge.loadKDString();
    }

    /**
     * Code to (localised) name of every constant, in declaration order.
     */
    public static Map<String, String> getMap() {
        // The LinkedHashMap keeps the constants in declaration order, and its size is the number
        // of constants.
        Map<String, String> map = new LinkedHashMap<>(values().length);
        for (EnumsDataStatus one : values()) {
            map.put(one.getType(), one.getName());
        }
        return map;
    }
}
