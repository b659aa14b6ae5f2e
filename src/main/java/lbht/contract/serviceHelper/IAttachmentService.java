/*
 * Declares attachment operations for form bills. They cover listing attachments by bill number or
 * id as URLs or data, fetching a URL as Base64, and storing downloaded or given bytes on a bill's
 * attachment panel. They also cover copying attachments between panels, removing documents,
 * uploading files to remote endpoints and resolving a file key to a path. Calls are addressed by
 * form id, bill key and panel key. SignServiceImpl reaches attachmentBindingBill by interface and
 * method name through DispatchService, so renaming either breaks that call.
 */
package lbht.contract.serviceHelper;

import java.util.List;
import java.util.Map;

public interface IAttachmentService {
    public List<Map<String, Object>> getAttachmentsURL(String entity, String pkId, String attachmentPanelKey);
    public List<Map<String, String>> getSimpleAttachmentsByNo(String entity, String billNumber, String attachmentPanelKey);
    public String getBase64DataFromURL(String url);
    public List<Map<String, String>> getSimpleAttachmentsById(String entity, long pkId, String attachmentPanelKey);
    public List<Map<String, String>> getAttachmentsDataByNo(String entity, String billNumber, String attachmentPanelKey);

    List<Map<String, String>> getAttachmentsDataById(String entity, Object pkId, String attachmentPanelKey);

    Long downloadAndSaveFormURL(String entity, Object pkId, String attachmentPanelKey, String url, Map<String, Object> fileProperties);

    public String uploadDocument(Map<String, Object> map, String contractId) throws Exception;
    public Map<String, Object> saveAndBindAttachment(String url, String entity, Object pkId, String attachmentPanelKey, Map<String, Object> attachment) throws Exception;
    Map<String, Object> saveAndBindAttachmentByData(String entity, Object pkId, String attachmentPanelKey, Map<String, Object> attachment, byte[] fileData) throws Exception;
    /**
     * SignServiceImpl passes the source form, bill id and panel first, then the target form, bill
     * id and panel, and reads the result as Boolean.
     */
    boolean attachmentBindingBill(String srcFormId, String srcBillId, String srcPanelKey, String tarFormId, String tarBillId, String tarPanelKey);
    Map<String, Object> removeDocument(String entity, Object pkId, String attachmentPanelKey, String number);
    Map<String, Object> removeDocumentById(String formId, Object pkId);
    public String uploadFile(String url, Map<String, String> header, Map<String, String> data, String fileKey, String form, String formId, String attachmentPanelKey) throws Exception;
    public String getAttachmentRealPath(String fileKey);
}
