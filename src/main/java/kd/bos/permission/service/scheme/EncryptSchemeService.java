package kd.bos.permission.service.scheme;

import com.alibaba.fastjson.JSONObject;

import kd.bos.permission.cache.model.EncryptionScheme;

/**
 * The key service of the encryption schemes (service name "EncryptSchemeService"): it keeps the
 * schemes' data keys wrapped under its master key (the scheme key stored with a scheme) and takes
 * keys in and out encrypted with RSA.
 */
public interface EncryptSchemeService {

    /** The service's RSA public key (Base64 X.509), for sending it data keys. */
    String getPublicKey();

    /**
     * The scheme key of a scheme whose data key is given in trust: the trust data key (Base64 of
     * the key bytes, RSA-encrypted with {@link #getPublicKey()}) wrapped under the master key.
     *
     * @throws IllegalArgumentException when the key does not fit the scheme's algorithm and length
     */
    String getSchemeKey(EncryptionScheme scheme);

    /**
     * Encrypts the text with the data key (Base64 of the key bytes) by the algorithm and key length
     * (bits), to test the key.
     *
     * @return {"success": true, "data": cipher text} or {"success": false, "message": why not}
     */
    JSONObject encrypt(String dataKey, String algorithm, int length, String text);

    /**
     * The data key of a scheme (Base64 of the key bytes), unwrapped from its scheme key and
     * RSA-encrypted with the caller's public key.
     */
    String getWorkKey(long schemeId, String schemeKey, String publicKey);
}
