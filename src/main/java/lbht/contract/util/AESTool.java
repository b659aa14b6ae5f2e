package lbht.contract.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of values handed to the CA service.
 */
public class AESTool {

    /** System property that holds the AES key text. */
    public static final String KEY_PROPERTY = "lbht.aes.key";

    /**
     * Encrypts the UTF-8 value with AES/ECB/PKCS5Padding and answers Base64 text. The key is the
     * UTF-8 text of system property lbht.aes.key and must be 16, 24 or 32 bytes long; a missing or
     * wrong-sized key throws IllegalStateException. A null value gives null.
     */
    public static String getSecretValue(String value) {
        String keyText = System.getProperty(KEY_PROPERTY);
        if (keyText == null) {
            throw new IllegalStateException("System property " + KEY_PROPERTY + " is missing");
        }
        byte[] key = keyText.getBytes(StandardCharsets.UTF_8);
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw new IllegalStateException("System property " + KEY_PROPERTY + " must be 16, 24 or 32 bytes, not " + key.length);
        }
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed: " + e.getMessage(), e);
        }
    }
}
