/*
 * Provides encryption helpers. getCAEncrypt delegates to AESTool.getSecretValue, and each SM4
 * method creates a new platform SM4 encrypter per call and passes data, key and length through
 * unchanged.
 */
package lbht.contract.serviceHelper;

import kd.bos.encrypt.sm4.SM4Encrypter;
import kd.bos.encrypt.sm4.SM4EncrypterImpl;

import lbht.contract.util.AESTool;

/**
 * CA加密服务实现
 */
public class CAEncryptServiceImpl implements ICAEncryptService {

    @Override
    public String getCAEncrypt(String data) {
        return AESTool.getSecretValue(data);
    }

    @Override
    public String encryptSM4(String data, String key, int length) {
        SM4Encrypter sm4Encrypter = new SM4EncrypterImpl();
        return sm4Encrypter.encrypt(data, key, length);
    }

    @Override
    public String decryptSM4(String data, String key, int length) {
        SM4Encrypter sm4Encrypter = new SM4EncrypterImpl();
        return sm4Encrypter.decrypt(data, key, length);
    }
}
