package lbht.contract.serviceHelper;

import lbht.contract.exception.BBSNotificationException;

/**
 * @Description: 论坛通知接口
 */
public interface IBBSNotificationService {
    /**
     * 发送论坛通知
     * @param url
     * @param title
     * @param content
     * @param tag
     * @param phone
     * @param bbsRandomSerialNumber
     * @return
     * @throws BBSNotificationException
     */
    String sendNotification(String url, String title, String content, String tag, String phone, String bbsRandomSerialNumber) throws BBSNotificationException;
}
