// Stand-in for the kd.bos platform class, which can't be had here: the SM4 text encryption contract.
package kd.bos.encrypt.sm4;

/**
 * SM4 encryption of text. The key text is cut or zero-padded to length bytes.
 */
public interface SM4Encrypter {
    /** Answers the cipher text as Base64. */
    String encrypt(String data, String key, int length);

    /** Answers the plain UTF-8 text of Base64 cipher text. */
    String decrypt(String data, String key, int length);
}
