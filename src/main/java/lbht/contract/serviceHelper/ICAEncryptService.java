/*
 * Declares CA-signature encryption, plus SM4 encryption and decryption with a key and a length.
 */
package lbht.contract.serviceHelper;

public interface ICAEncryptService {
    String getCAEncrypt(String data);
    public String encryptSM4(String data, String key, int length);
    public String decryptSM4(String data, String key, int length);
}
