/*
 * Carries one encryption scheme between the scheme service and its callers as a plain serializable
 * bean. It holds an id, number, name, algorithm and key length, plus the scheme key and the data
 * key encrypted for trust. No equals or hashCode is defined, so two instances with the same values
 * are still distinct in sets and maps.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * An encryption scheme as stored by the encryption-scheme service.
 * Source "2" marks a scheme that was imported; trustDataKey is its data key encrypted with the
 * key service's public key.
 */
public class EncryptionScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * pkId is a primitive long, so a scheme whose id was never set reads as 0, not null.
     */
    private long pkId;
    private String number;
    private String name;
    private String algorithm;
    /**
     * length is a primitive int, so an unset length reads as 0.
     */
    private int length;
    private String schemeKey;
    private String trustDataKey;
    private String source;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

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

    public String getSchemeKey() {
        return schemeKey;
    }

    public void setSchemeKey(String schemeKey) {
        this.schemeKey = schemeKey;
    }

    public String getTrustDataKey() {
        return trustDataKey;
    }

    public void setTrustDataKey(String trustDataKey) {
        this.trustDataKey = trustDataKey;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
