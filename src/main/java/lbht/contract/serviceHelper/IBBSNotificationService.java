package lbht.contract.serviceHelper;

import lbht.contract.exception.BBSNotificationException;

/**
 * @Description: 邮件通知接口
 */
public interface IBBSNotificationService {
    /**
     * 高效传输发送邮件
     * @param url
     * @param appId
     * @param title
     * @param content
     * @param receiver
     * @param pwd
     * @return
     * @throws BBSNotificationException
     */
    String sendNotification(String url, String appId, String title, String content, String receiver, String pwd) throws BBSNotificationException;
}
