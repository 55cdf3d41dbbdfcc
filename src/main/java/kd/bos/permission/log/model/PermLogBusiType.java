/*
 * Serializable holder for one business type of the permission log: a code and its description.
 * Both are plain strings with getters and setters and no checks, so either may stay null until it
 * is set.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

/**
 * A business type of the permission log (perm_permlogbusitype): its code and description.
 */
public class PermLogBusiType implements Serializable {
    private static final long serialVersionUID = 1L;

    private String busiType;
    private String busiTypeDesc;

    public String getBusiType() {
        return busiType;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getBusiTypeDesc() {
        return busiTypeDesc;
    }

    public void setBusiTypeDesc(String busiTypeDesc) {
        this.busiTypeDesc = busiTypeDesc;
    }
}
