/*
 * Pairs the stored flag codes with localised labels. getMap yields "1" then "0", each mapped to
 * its label in the current language.
 */
package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Yes/no values as stored in flag fields ("1"/"0").
 */
public enum EnumsYesNo {
    /**
     * The codes are strings, so stored flags are compared with getType() as text, not as numbers.
     */
    YES("1", new MultiLangEnumBridge("是", "EnumsYesNo_0", "bos-permission-cache")),
    NO("0", new MultiLangEnumBridge("否", "EnumsYesNo_1", "bos-permission-cache"));

    private final String type;

    private final MultiLangEnumBridge bridge;

    EnumsYesNo(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // Looked up on each call, so the label follows the current language.
        return bridge.loadKDString();
    }

    /**
     * Code to (localised) name of every constant, in declaration order.
     */
    public static Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>(values().length);
        for (EnumsYesNo one : values()) {
            map.put(one.getType(), one.getName());
        }
        return map;
    }
}
