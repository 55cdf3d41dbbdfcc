// Stand-in for the host platform's RSA helper: JDK RSA with OAEP padding, keys as Base64 X.509 text.
package kd.bos.encrypt.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class RSAEncrypterUtil {

    /** The RSA transformation used by both sides. */
    public static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private RSAEncrypterUtil() {
    }

    /** The public key from its Base64 X.509 text. */
    public static PublicKey getPublicKey(String publicKey) throws GeneralSecurityException {
        if (publicKey == null) {
            throw new GeneralSecurityException("no public key");
        }
        byte[] encoded = Base64.decodeBase64(publicKey.trim());
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /** Base64 of the RSA cipher text of the UTF-8 text. */
    public static String encrypt(String text, PublicKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeBase64String(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
