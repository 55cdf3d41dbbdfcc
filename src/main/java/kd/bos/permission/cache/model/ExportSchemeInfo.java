/*
 * Holds the encryption-scheme fields that go into an export file: number, name, algorithm, key
 * length and data key, with no id or source. It defines no equals or hashCode, so instances
 * compare by identity.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * An encryption scheme as written to and read from an export file.
 */
public class ExportSchemeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String algorithm;
    /**
     * length is a primitive int and reads 0 when it is never set.
     */
    private int length;
    private String dataKey;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }
}
