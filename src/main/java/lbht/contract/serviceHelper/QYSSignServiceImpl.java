/*
 * Implements the signing-completion callback without doing anything. Every call returns null and
 * throws nothing, whatever arguments are passed.
 */
package lbht.contract.serviceHelper;

import lbht.contract.exception.QYSNotificationException;

/***
 * @decription : 服务实现
 */
public class QYSSignServiceImpl implements IQYSSignService {
    @Override
    public String  signOnComplete(Long contractId, Long tenantId, Long tenantName, String sn,
                                  String status, String type, String contact,
                                  String operatorName, String operatorMobile) throws QYSNotificationException{
        return  null;
    }
}
