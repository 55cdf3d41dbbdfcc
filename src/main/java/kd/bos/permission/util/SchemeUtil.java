package kd.bos.permission.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.sql.Timestamp;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;

/**
 * The permission module's side of the encryption schemes' key service: the module's RSA key pair,
 * made when the module starts (the private key stays in the process), whose public key is
 * registered in t_perm_encryptpublickey for the key service to encrypt work keys with.
 */
public class SchemeUtil {

    private static final Log logger = LogFactory.getLog(SchemeUtil.class);

    private static final long PUBLIC_KEY_ROW = 1L;

    private static final KeyPair KEY_PAIR = newKeyPair();

    private SchemeUtil() {
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, new SecureRandom());
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot make the module's RSA keys", e);
        }
    }

    /**
     * Registers the module's current public key (replacing what is registered), so that work keys
     * the key service sends can be read again.
     */
    public static void resetPublicKeyIntoDb() {
        String publicKey = Base64.encodeBase64String(KEY_PAIR.getPublic().getEncoded());
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DB.execute(DBRoute.base, "DELETE FROM t_perm_encryptpublickey WHERE fid = ?", new Object[]{PUBLIC_KEY_ROW});
        DB.execute(DBRoute.base, "INSERT INTO t_perm_encryptpublickey (fid, fpublickey, fmodifytime) VALUES (?, ?, ?)",
                new Object[]{PUBLIC_KEY_ROW, publicKey, now});
    }

    /**
     * The registered public key of the module; registered first when there is none.
     */
    public static String getPublicKey() {
        String publicKey = DB.query(DBRoute.base, "SELECT fpublickey FROM t_perm_encryptpublickey WHERE fid = ?",
                new Object[]{PUBLIC_KEY_ROW}, rs -> rs.next() ? rs.getString("fpublickey") : null);
        if (StringUtils.isEmpty(publicKey)) {
            resetPublicKeyIntoDb();
            return getPublicKey();
        }
        return publicKey;
    }

    /**
     * The work (data) key of a scheme, Base64 of the key bytes: the key service gives it encrypted
     * with the public key, and the module's private key reads it.
     *
     * @return the key, or "" when the service cannot give it or it cannot be read (for instance
     *         when the registered public key is not the module's)
     */
    public static String getWorkKey(long schemeId, String publicKey, String schemeKey) {
        try {
            EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
            String sealed = service.getWorkKey(schemeId, schemeKey, publicKey);
            Cipher rsa = Cipher.getInstance(RSAEncrypterUtil.TRANSFORMATION);
            rsa.init(Cipher.DECRYPT_MODE, KEY_PAIR.getPrivate());
            return new String(rsa.doFinal(Base64.decodeBase64(sealed)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            logger.warn("SchemeUtil.getWorkKey: no work key for scheme " + schemeId + ": " + e.getMessage());
            return "";
        }
    }
}
