/*
 * Turns data keys into scheme keys and back for the encryption schemes. getSchemeKey reads a data
 * key sealed with this instance's RSA public key, checks it with keyBytes and wraps it with wrap.
 * getWorkKey reads the scheme's key length from t_perm_encryptionscheme, unwraps the scheme key
 * and reseals the key bytes with the caller's RSA public key. encrypt checks a key the same way
 * and seals a test text with AES-GCM. wrap and unwrap fetch the master key from the database on
 * every call, so both directions depend on the same row of t_perm_encryptmasterkey.
 */
package kd.bos.permission.service.scheme;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.permission.cache.model.EncryptionScheme;

/**
 * The key service, done with the JDK: an RSA key pair made when the service starts (the private
 * key never leaves the process), and the master key of the schemes, made when the database is
 * created (t_perm_encryptmasterkey). A scheme key is the hex text of the data key encrypted with
 * the master key by AES block by block (AES/ECB/NoPadding, the key bytes padded with zeros to a
 * whole block), so it can only be read back through this service.
 */
public class EncryptSchemeServiceImpl implements EncryptSchemeService {

    private static final String ALGORITHM_AES = "AES";
    /**
     * One generator serves both the RSA key pair of each instance and the random GCM nonces of
     * encrypt.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Made anew for each instance, so a trust data key can only be read by the instance whose
     * getPublicKey result sealed it.
     */
    private final KeyPair keyPair;

    public EncryptSchemeServiceImpl() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, RANDOM);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot make the key service's RSA keys", e);
        }
    }

    @Override
    public String getPublicKey() {
        return Base64.encodeBase64String(keyPair.getPublic().getEncoded());
    }

    @Override
    public String getSchemeKey(EncryptionScheme scheme) {
        String trustDataKey = scheme.getTrustDataKey();
        // A blank trust key is refused before any decryption, and the message names the scheme by
        // its number.
        if (trustDataKey == null || trustDataKey.trim().isEmpty()) {
            throw new IllegalArgumentException("scheme " + scheme.getNumber() + " has no trust data key");
        }
        try {
            Cipher rsa = Cipher.getInstance(RSAEncrypterUtil.TRANSFORMATION);
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            // The RSA plain text is itself Base64 text of the key bytes, which keyBytes decodes
            // and checks next.
            String dataKey = new String(rsa.doFinal(Base64.decodeBase64(trustDataKey)), StandardCharsets.UTF_8);
            byte[] keyBytes = keyBytes(dataKey, scheme.getAlgorithm(), scheme.getLength());
            return wrap(keyBytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("the trust data key of scheme " + scheme.getNumber()
                    + " cannot be read: " + e.getMessage(), e);
        }
    }

    @Override
    public JSONObject encrypt(String dataKey, String algorithm, int length, String text) {
        JSONObject result = new JSONObject();
        try {
            byte[] keyBytes = keyBytes(dataKey, algorithm, length);
            // The output is the 12-byte nonce followed by the cipher text with its 128-bit tag, so
            // an empty or null text gives 12 + 16 = 28 bytes before Base64.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, ALGORITHM_AES), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, all, iv.length, sealed.length);
            result.put("success", true);
            result.put("data", Base64.encodeBase64String(all));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    @Override
    public String getWorkKey(long schemeId, String schemeKey, String publicKey) {
        // flength is read as text and trimmed before it is parsed; a missing row gives null.
        Integer length = DB.query(DBRoute.base, "SELECT flength FROM t_perm_encryptionscheme WHERE fid = ?",
                new Object[]{schemeId}, rs -> rs.next() ? Integer.valueOf(rs.getString("flength").trim()) : null);
        if (length == null) {
            throw new IllegalArgumentException("no encryption scheme " + schemeId);
        }
        try {
            // The unwrapped bytes still hold the zero padding added by wrap, and copying length /
            // 8 bytes keeps just the key. For 192 bits, the 32 unwrapped bytes are cut to 24.
            byte[] keyBytes = Arrays.copyOf(unwrap(schemeKey), length / 8);
            return RSAEncrypterUtil.encrypt(Base64.encodeBase64String(keyBytes), RSAEncrypterUtil.getPublicKey(publicKey));
        } catch (GeneralSecurityException | DecoderException e) {
            throw new IllegalArgumentException("the work key of scheme " + schemeId + " cannot be given: "
                    + e.getMessage(), e);
        }
    }

    /**
     * The key bytes of a data key (Base64) for the algorithm and length; only AES keys of 128, 192
     * or 256 bits are supported.
     */
    private static byte[] keyBytes(String dataKey, String algorithm, int length) {
        if (!ALGORITHM_AES.equalsIgnoreCase(algorithm == null ? "" : algorithm.trim())) {
            throw new IllegalArgumentException("algorithm " + algorithm + " is not supported");
        }
        if (length != 128 && length != 192 && length != 256) {
            throw new IllegalArgumentException("AES has no key length " + length);
        }
        if (dataKey == null || !Base64.isBase64(dataKey.trim())) {
            throw new IllegalArgumentException("the key is not Base64 text");
        }
        byte[] keyBytes = Base64.decodeBase64(dataKey.trim());
        // For example, length 192 needs 24 decoded bytes (32 Base64 characters); a 16-byte key
        // gives "the key has 128 bits, not 192".
        if (keyBytes.length * 8 != length) {
            throw new IllegalArgumentException("the key has " + keyBytes.length * 8 + " bits, not " + length);
        }
        return keyBytes;
    }

    private static String wrap(byte[] keyBytes) throws GeneralSecurityException {
        // Rounds up to whole 16-byte blocks: 16 bytes stays 16, 24 becomes 32 with 8 zero bytes
        // added, and 32 stays 32. The hex text is twice the byte count, so a 192-bit key gives 64
        // characters.
        byte[] padded = Arrays.copyOf(keyBytes, (keyBytes.length + 15) / 16 * 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, masterKey());
        return Hex.encodeHexString(cipher.doFinal(padded));
    }

    private static byte[] unwrap(String schemeKey) throws GeneralSecurityException, DecoderException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, masterKey());
        // Odd-length or non-hex text throws DecoderException, and hex whose byte count is not a
        // multiple of 16 fails in doFinal.
        return cipher.doFinal(Hex.decodeHex(schemeKey.trim().toCharArray()));
    }

    private static SecretKeySpec masterKey() {
        // Row fid = 1 is read on every wrap and unwrap. Its byte count must be an AES key length,
        // or cipher init fails with a GeneralSecurityException.
        byte[] key = DB.query(DBRoute.base, "SELECT fkey FROM t_perm_encryptmasterkey WHERE fid = 1", null,
                rs -> rs.next() ? rs.getBytes("fkey") : null);
        if (key == null) {
            throw new IllegalStateException("the key service has no master key");
        }
        return new SecretKeySpec(key, ALGORITHM_AES);
    }
}
