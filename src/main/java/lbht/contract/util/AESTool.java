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
     * UTF-8 text of system property lbht.aes.key (16, 24 or 32 bytes); a missing key throws
     * IllegalStateException.
     */
    public static String getSecretValue(String value) {
        String keyText = System.getProperty(KEY_PROPERTY);
        if (keyText == null) {
            throw new IllegalStateException("System property " + KEY_PROPERTY + " is missing");
        }
        byte[] key = keyText.getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed: " + e.getMessage(), e);
        }
    }
}
