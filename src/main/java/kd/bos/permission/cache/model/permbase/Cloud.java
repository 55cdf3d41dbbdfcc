/*
 * Holds a cloud's number and name as a serializable bean with no equals or hashCode, so two clouds
 * with the same number stay distinct in sets.
 */
package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;

/**
 * A cloud (group of business apps).
 */
public class Cloud implements Serializable {
    private static final long serialVersionUID = 1L;

    private String cloudNumber;
    private String cloudName;

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }
}
