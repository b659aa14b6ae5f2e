package lbht.contract.serviceHelper;

import java.util.List;
import java.util.Map;

/**
 * ServiceFactory resolves this interface under the key "IAttachmentService".
 */
public interface IAttachmentService {
    public List<Map<String, Object>> getAttachmentsURL(String viewNumber, String billCode, String controlName);
    public List<Map<String, String>> getSimpleAttachmentsByNo(String billType, String key, String fieldName);
    public String getBase64DataFromURL(String url);
    public List<Map<String, String>> getSimpleAttachmentsById(String billType, long billId, String fieldName);
    public List<Map<String, String>> getAttachmentsDataByNo(String billType, String key, String fieldName);

    /**
     * Unlike getSimpleAttachmentsById, the id here is an Object rather than a long.
     */
    List<Map<String, String>> getAttachmentsDataById(String billType, Object id, String fieldName);

    Long downloadAndSaveFormURL(String billType, Object id, String fieldName, String url, Map<String, Object> options);

    public String uploadDocument(Map<String, Object> requestData, String token) throws Exception;
    public Map<String, Object> saveAndBindAttachment(String billType, String fieldName, Object id, String url, Map<String, Object> options) throws Exception;
    Map<String, Object> saveAndBindAttachmentByData(String billType, Object id, String fieldName, Map<String, Object> options, byte[] fileData) throws Exception;
    /**
     * SignServiceImpl passes the source bill type, id and field first, then the target bill type,
     * id and field with the POF suffix, and reads the result as Boolean.
     */
    boolean attachmentBindingBill(String billType, String id, String fieldName, String billTypePOF, String idPOF, String fieldNamePOF);
    Map<String, Object> removeDocument(String billType, Object billKey, String entryKey, String fileId);
    Map<String, Object> removeDocumentById(String fileId, Object billKey);
    public String uploadFile(String url, Map<String, String> headers, Map<String, String> params, String paramName, String filename, String fileData, String mimeType) throws Exception;
    public String getAttachmentRealPath(String fileKey);
}
