/*
 * Declares the signing-completion callback, which takes contract, tenant, serial number, status,
 * type and operator details and may throw QYSNotificationException.
 */
package lbht.contract.serviceHelper;

import lbht.contract.exception.QYSNotificationException;

/**
 * 签约相关服务接口
 */
public interface IQYSSignService {
    String signOnComplete(Long contractId, Long tenantId, Long tenantName, String sn, String status, String type, String contact, String operatorName, String operatorMobile) throws QYSNotificationException;
}
