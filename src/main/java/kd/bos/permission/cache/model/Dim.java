package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * A dimension object (organisation or other control object) with its number and name.
 */
public class Dim implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String dimName;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }
}
