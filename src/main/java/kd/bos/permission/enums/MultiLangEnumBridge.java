package kd.bos.permission.enums;

import java.io.Serializable;
import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the text of an enum constant with its resource id, so the text is localised when read.
 */
public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
