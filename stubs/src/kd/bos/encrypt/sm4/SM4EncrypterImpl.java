// Stand-in for the kd.bos platform class, which can't be had here: real SM4 (ECB, PKCS7) through BouncyCastle.
package kd.bos.encrypt.sm4;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 in ECB mode with PKCS7 padding. The key text is cut or zero-padded to length
 * bytes; SM4 takes only 16-byte keys, so any other length is refused.
 */
public class SM4EncrypterImpl implements SM4Encrypter {

    @Override
    public String encrypt(String data, String key, int length) {
        byte[] out = run(true, data.getBytes(StandardCharsets.UTF_8), key, length);
        return Base64.getEncoder().encodeToString(out);
    }

    @Override
    public String decrypt(String data, String key, int length) {
        byte[] out = run(false, Base64.getDecoder().decode(data.trim()), key, length);
        return new String(out, StandardCharsets.UTF_8);
    }

    private static byte[] run(boolean encrypt, byte[] input, String key, int length) {
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), length);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(keyBytes));
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int size = cipher.processBytes(input, 0, input.length, out, 0);
        try {
            size += cipher.doFinal(out, size);
        } catch (InvalidCipherTextException e) {
            throw new RuntimeException("SM4 " + (encrypt ? "encryption" : "decryption") + " failed: " + e.getMessage(), e);
        }
        return Arrays.copyOf(out, size);
    }
}
