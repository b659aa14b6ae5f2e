package lbht.contract.serviceHelper;

/**
 * ServiceFactory resolves this interface under "ICAEncryptService".
 */
public interface ICAEncryptService {
    String getCAEncrypt(String certPassword);
    public String encryptSM4(String enabled, String keyArray, int isEncrypt);
    public String decryptSM4(String key, String keyArray, int isEncrypt);
}
