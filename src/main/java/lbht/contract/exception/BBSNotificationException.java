/*
 * Checked exception carrying a message for failed forum notification sends.
 */
package lbht.contract.exception;

/**
 * 论坛通知异常，后台抛出带消息的异常
 */
public class BBSNotificationException extends Exception {

    public BBSNotificationException(String message) {
        super(message);
    }

}
