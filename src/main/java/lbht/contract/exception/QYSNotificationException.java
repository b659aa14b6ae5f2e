/*
 * Checked exception carrying the error message returned by the QYS document service.
 */
package lbht.contract.exception;

/**
 * 契约锁通知异常，后台抛出带消息的异常
 */
public class QYSNotificationException extends Exception {

    public QYSNotificationException(String message) {
        super(message);
    }
}
