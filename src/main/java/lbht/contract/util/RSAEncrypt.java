package lbht.contract.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Reads RSA key files and decrypts data that the matching private key encrypted.
 */
public class RSAEncrypt {

    /** The whole content of the key file at path. */
    public static byte[] readKey(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * Decrypts Base64 data with the public key and answers the UTF-8 text. The key text is Base64
     * of the X.509 key; PEM header and footer lines and line breaks are allowed. The data is
     * decrypted with RSA/ECB/PKCS1Padding one block (key size / 8 bytes) at a time.
     */
    public static String decryptByPublicKey(String base64Data, String publicKeyText) throws Exception {
        String keyBase64 = publicKeyText.replaceAll("-----(BEGIN|END)[A-Z ]*-----", "").replaceAll("\\s", "");
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keyBase64)));
        byte[] data = Base64.getDecoder().decode(base64Data.replaceAll("\\s", ""));
        int blockSize = (key.getModulus().bitLength() + 7) / 8;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            byte[] plain = cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset));
            out.write(plain, 0, plain.length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
