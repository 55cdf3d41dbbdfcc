/*
 * Describes a business app by id, number and name as a serializable bean. Equality and hashing
 * rest on appId alone, so a set of apps keeps one entry per id.
 */
package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;
import java.util.Objects;

/**
 * A business app of a cloud.
 */
public class App implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;
    private String appNumber;
    private String appName;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        App that = (App) o;
        // Only appId is compared: two apps with the same id but different numbers or names are
        // equal, and so are two apps whose ids are both null.
        return Objects.equals(appId, that.appId);
    }

    @Override
    public int hashCode() {
        // The hash uses only appId, which matches equals.
        return Objects.hash(appId);
    }
}
