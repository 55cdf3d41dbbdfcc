/*
 * Wraps a business app's string id and nothing else. Equals and hashCode use only that id, so
 * instances work as set elements or map keys. Two apps with null ids compare equal.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * A business app.
 */
public class App implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
        // Objects.equals takes null on either side, so an app with no id equals only another app
        // with no id.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
