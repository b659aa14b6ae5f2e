/*
 * Implements the attachment service on top of the platform's attachment and file services. It
 * lists a bill's attachments as name/url pairs or as base64 content, copies or binds files onto
 * bills, removes them, and pushes attachments to external endpoints as multipart forms. Bills
 * looked up by number first try the billno field, then number, and otherwise yield an empty list.
 * uploadDocument sends a file to the QYS document API, signing the request with getHeader, which
 * reads the token, secret and private-server flag from the fxyz_draft app parameters of the
 * current org; it then writes the returned document ID onto the bos_attachment record.
 */
package lbht.contract.serviceHelper;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpClientUtils;

import lbht.common.util.LBHTAttachmentServiceHelper;
import lbht.contract.exception.QYSNotificationException;
import lbht.contract.util.AttachmentUtil;
import lbht.contract.util.ContractAttachmentServiceHelper;
import lbht.contract.util.FileUtil;
import lbht.contract.util.RSAEncrypt;

import org.springframework.util.DigestUtils;

/**
 * 附件服务实现
 */
public class AttachmentServiceImpl implements IAttachmentService {

    private static Log log = LogFactory.getLog(AttachmentServiceImpl.class);

    @Override
    public List<Map<String, Object>> getAttachmentsURL(String entity, String pkId, String attachmentPanelKey) {
        // Passes the platform helper's attachment maps through unchanged, with every key they
        // carry, unlike the Simple and Data variants, which reshape them.
        return AttachmentServiceHelper.getAttachments(entity, pkId, attachmentPanelKey);
    }

    @Override
    public List<Map<String, String>> getSimpleAttachmentsByNo(String entity, String billNumber, String attachmentPanelKey) {
        DynamicObject dynamicObject = null;
        // The number field is tried only when the billno query throws. If that second query also
        // throws, the trace is printed and the method returns an empty list.
        try {
            // 尝试使用编号查询
            dynamicObject = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("billno", "=", billNumber)});
        } catch (Exception e) {
            // 使用编号失败，尝试使用number查询
            try {
                dynamicObject = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("number", "=", billNumber)});
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // A billno query that returns null without throwing also ends here with an empty list;
        // number is not tried in that case.
        if (null != dynamicObject) {
            return getSimpleAttachmentsById(entity, dynamicObject.getLong("id"), attachmentPanelKey);
        }
        return new ArrayList<>();
    }

    @Override
    public List<Map<String, String>> getSimpleAttachmentsById(String entity, long pkId, String attachmentPanelKey) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entity, pkId, attachmentPanelKey);
        // A null attachment list is treated as empty, so the caller gets an empty list, not null.
        int size = attachments == null ? 0 : attachments.size();
        List<Map<String, String>> urls = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            HashMap<String, String> map = new HashMap<>();
            // Only name and url are kept, cast to String; every other key from the platform map is
            // dropped.
            map.put("name", (String) attachments.get(i).get("name"));
            map.put("url", (String) attachments.get(i).get("url"));
            urls.add(map);
        }
        return urls;
    }

    @Override
    public List<Map<String, String>> getAttachmentsDataByNo(String entity, String billNumber, String attachmentPanelKey) {
        DynamicObject dynamicObject = null;
        // Same billno-then-number lookup as getSimpleAttachmentsByNo, but the found id goes to
        // getAttachmentsDataById, so each url entry holds file content.
        try {
            // 尝试使用编号查询
            dynamicObject = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("billno", "=", billNumber)});
        } catch (Exception e) {
            // 使用编号失败，尝试使用number查询
            try {
                dynamicObject = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("number", "=", billNumber)});
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        if (null != dynamicObject) {
            return getAttachmentsDataById(entity, dynamicObject.getLong("id"), attachmentPanelKey);
        }
        return new ArrayList<>();
    }

    @Override
    public List<Map<String, String>> getAttachmentsDataById(String entity, Object pkId, String attachmentPanelKey) {
        // Uses the contract helper rather than AttachmentServiceHelper; its maps must carry
        // FFileId, which opens the stored file below.
        List<Map<String, Object>> attachments = ContractAttachmentServiceHelper.getAttachments(entity, pkId, attachmentPanelKey);
        int size = attachments == null ? 0 : attachments.size();
        List<Map<String, String>> urls = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("name", (String) attachments.get(i).get("name"));
            String url = (String) attachments.get(i).get("url");

            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // FFileId is the file-service path used to open the stream. The attachment url is
            // passed alongside it to FileUtil.
            String path = (String) attachments.get(i).get("FFileId");
            InputStream inputStream = fileService.getInputStream(path);
            String base64Data = FileUtil.getBase64DataByUrl(url, inputStream);
            // The logged length is 0 when no base64 data came back.
            log.info("获取ID为" + pkId + "，" + entity + "的" + attachmentPanelKey + "的附件：" + path + "，长度为：" + (null == base64Data ? 0 : base64Data.length()));
            // The url key of the result holds the base64 file content, not a link, so callers read
            // file data under that key.
            map.put("url", base64Data);
            urls.add(map);
        }
        return urls;
    }

    @Override
    public Long downloadAndSaveFormURL(String entity, Object pkId, String attachmentPanelKey, String url, Map<String, Object> fileProperties) {
        // 下载并保存为单据附件
        try {
            // Any exception from the copy, including a cast failure on the id, is printed, and the
            // method returns null instead of an id.
            Map<String, Object> data = AttachmentUtil.uploadTargetAttachmentsWithCopy(entity, pkId, attachmentPanelKey, url, fileProperties);
            return (Long) data.get("id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String uploadFile(String url, Map<String, String> header, Map<String, String> data, String fileKey, String form, String formId, String attachmentPanelKey) throws Exception {
        // Each entry of data becomes a plain text form field. A null data map throws before any
        // request is made.
        List<HttpClientUtils.FormDataEntity> formDatas = new ArrayList<>();
        Iterator<String> iterator = data.keySet().iterator();
        while (iterator.hasNext()) {
            String dataKey = iterator.next();
            formDatas.add(new HttpClientUtils.FormDataEntity(dataKey, data.get(dataKey)));
        }
        // 获取附件
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(form, formId, attachmentPanelKey);
        // Every attachment of the bill is added under the same fileKey, so the receiver gets
        // repeated file parts, each named after its attachment.
        for (int i = 0; i < attachments.size(); i++) {
            // 按附件URL读取文件流并作为表单文件上传
            String fileUrl = (String) attachments.get(i).get("url");
            formDatas.add(new HttpClientUtils.FormDataEntity(fileKey, FileUtil.getInputStreamByUrl(fileUrl), (String) attachments.get(i).get("name")));
        }

        // Sends everything in one multipart post with both timeouts set to 5000 and returns the
        // response text.
        return HttpClientUtils.postFormData(url, header, formDatas, 5000, 5000);
    }

    @Override
    public String getBase64DataFromURL(String url) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The url argument serves as the file-service path for the stream and is also passed to
        // FileUtil.
        InputStream inputStream = fileService.getInputStream(url);
        return FileUtil.getBase64DataByUrl(url, inputStream);
    }

    /**
     * 上传文档到契约锁，并将返回的文档ID记录到附件上
     *
     * @param map 附件信息
     */
    @Override
    public String uploadDocument(Map<String, Object> map, String contractId) throws Exception {
        // The map must supply url, name, type and attPkId; contractId is sent as a text field.
        String url = (String) map.get("url");
        // The base host comes from the QYSAppHost system property, with a built-in default when
        // the property is unset.
        String path = System.getProperty("QYSAppHost", "https://openapi.qiyuesuo.cn") + "/v2/document/addbyfile";
        List<HttpClientUtils.FormDataEntity> formDatas = new ArrayList<>();
        formDatas.add(new HttpClientUtils.FormDataEntity("contractId", String.valueOf(contractId)));
        // The title is the text before the first dot of the name: "report.v2.pdf" gives "report",
        // and ".pdf" gives an empty title.
        formDatas.add(new HttpClientUtils.FormDataEntity("title", ((String) map.get("name")).split("\\.")[0]));
        formDatas.add(new HttpClientUtils.FormDataEntity("fileSuffix", (String) map.get("type")));
        formDatas.add(new HttpClientUtils.FormDataEntity("file", FileUtil.getInputStreamByUrl(url), "title"));
        // Each call builds fresh signed headers, so every request carries its own timestamp and
        // nonce.
        String response = HttpClientUtils.postFormData(path, getHeader(), formDatas, 5000, 5000);

        // 解析并存储
        JSONObject resultObject = JSONObject.parseObject(response);
        // Any code other than "0" throws with the service's message, and the attachment is left as
        // it was.
        String documentId = "";
        if ("0".equals(resultObject.getString("code"))) {
            documentId = String.valueOf(resultObject.getJSONObject("result").getLong("documentId"));
        } else {
            throw new QYSNotificationException(resultObject.getString("message"));
        }

        // Only reached with code "0". The attachment record is loaded by attPkId as a
        // bos_attachment entity.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(map.get("attPkId").toString(), "bos_attachment");
        bill.set("fxyz_qys_documentid", documentId);
        // The ID is also written into the caller's map, so the caller sees it without reloading
        // the attachment.
        map.put("qys_documentid", documentId);

        // The record is persisted only after the document ID has been set on it.
        SaveServiceHelper.update(bill);

        return documentId;
    }

    @Override
    public Map<String, Object> removeDocument(String entity, Object pkId, String attachmentPanelKey, String number) {
        // Removal is keyed by entity, pkId and number, and the method always returns null.
        AttachmentServiceHelper.remove(entity, pkId, number);

        return null;
    }

    @Override
    public Map<String, Object> removeDocumentById(String formId, Object pkId) {
        AttachmentServiceHelper.remove(formId, pkId);
        return null;
    }

    @Override
    public Map<String, Object> saveAndBindAttachment(String url, String entity, Object pkId, String attachmentPanelKey, Map<String, Object> attachment) throws Exception {

        // Unlike downloadAndSaveFormURL, exceptions from the copy propagate to the caller, and the
        // helper's whole result map is returned.
        return AttachmentUtil.uploadTargetAttachmentsWithCopy(entity, pkId, attachmentPanelKey, url, attachment);
    }

    @Override
    public Map<String, Object> saveAndBindAttachmentByData(String entity, Object pkId, String attachmentPanelKey, Map<String, Object> attachment, byte[] fileData) throws Exception {

        // Byte-array variant: the file content comes from fileData instead of a URL download.
        return AttachmentUtil.uploadTargetAttachmentsWithCopy(entity, pkId, attachmentPanelKey, attachment, fileData);
    }

    /**
     * The signature is the hex MD5 of token + secret + timestamp + nonce concatenated. For
     * example, token "t", secret "s", timestamp 123 and nonce "n" hash the string "ts123n". Header
     * names depend on the private-server flag: true selects the x-qys-* names, false the
     * x-qys-open-* names. An unset flag is a null Boolean, and unboxing it in the if throws
     * NullPointerException.
     */
    public static Map<String, String> getHeader() throws Exception {
        // 请求头
        Map<String, String> headers = new HashMap<>();
        // 时间戳
        long timeStamp = System.currentTimeMillis();
        // 随机数
        String nonce = UUID.randomUUID().toString();
        // 对分享密钥进行解密
        // 采用全局固定的appToken
        String[] profile = getQysHeaderAppTokenSecert();
        // 生成签名
        String signature = DigestUtils.md5DigestAsHex((profile[0] + profile[1] + timeStamp + nonce).getBytes());
        // 判断是公有云还是私有云
        if (getDeploymentPlatformType()) {
            headers.put("x-qys-accesstoken", profile[0]);
            headers.put("x-qys-timestamp", String.valueOf(timeStamp));
            headers.put("x-qys-nonce", nonce);
            headers.put("x-qys-signature", signature);
        } else {
            headers.put("x-qys-open-accesstoken", profile[0]);
            headers.put("x-qys-open-timestamp", String.valueOf(timeStamp));
            headers.put("x-qys-open-nonce", nonce);
            headers.put("x-qys-open-signature", signature);
        }
        return headers;
    }

    /**
     * 获取解密后的契约锁token和secret
     *
     * @return [token, secret]
     */
    public static String[] getQysHeaderAppTokenSecert() throws Exception {
        // 获取全局变量共享里的设置参数
        AppInfo appInfo = AppMetadataCache.getAppInfo("fxyz_draft");
        // Parameters belong to the fxyz_draft app and are scoped to the org of the current
        // request, so different orgs can resolve different credentials.
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        // The key-file parameter is read through RSAEncrypt.readKey and turned into a String. Both
        // stored values are decrypted with that same key, in the [token, secret] order that
        // getHeader indexes as profile[0] and profile[1].
        String publicKeyFile = new String(RSAEncrypt.readKey((String) paramWhole.get("fxyz_public_key_file")));
        return new String[]{RSAEncrypt.decryptByPublicKey((String) paramWhole.get("fxyz_qys_token"), publicKeyFile), RSAEncrypt.decryptByPublicKey((String) paramWhole.get("fxyz_qys_secret"), publicKeyFile)};
    }

    /**
     * 获取是否为私有化部署
     *
     * @return 参数fxyz_is_private_server的值
     */
    public static Boolean getDeploymentPlatformType() {
        // 获取全局变量共享里的设置参数
        AppInfo appInfo = AppMetadataCache.getAppInfo("fxyz_draft");
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        // Returns null when the parameter is not set.
        return (Boolean) paramWhole.get("fxyz_is_private_server");
    }

    @Override
    public boolean attachmentBindingBill(String srcFormId, String srcBillId, String srcPanelKey, String tarFormId, String tarBillId, String tarPanelKey) {
        // True means all source attachments were bound in one call. Any exception along the way
        // makes the method return false.
        boolean flag = true;
        try {
            //获取源单附件
            List<AttDto> attDtoList = new ArrayList<>();
            // 根据单据ID获得附件信息
            List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(srcFormId, srcBillId, srcPanelKey);
            //循环源单附件列表
            for (Map<String, Object> stringObjectMap : list) {
                //获取附件id
                Object attPkId = stringObjectMap.get("attPkId");
                // 根据附件ID获取附件信息
                AttachmentDto attachmentInfoByAttPk = AttachmentServiceHelper.getAttachmentInfoByAttPk(attPkId);
                // The source attachment's stored resource path is reused, so the target bill is
                // bound to the same stored file.
                String resourcePath = attachmentInfoByAttPk.getResourcePath();
                // 构建附件绑定参数
                AttDto attDto = new AttDto();
                attDto.setPath(resourcePath);
                // Each binding entry takes the target panel key, not the source one.
                attDto.setAttKey(tarPanelKey);
                attDto.setSize(attachmentInfoByAttPk.getSize());
                attDtoList.add(attDto);
            }
            // All entries are bound in one call. An empty source list still makes the call, with
            // an empty list.
            Map<String, Object> map = AttachmentServiceHelper.genBindingParam(tarFormId, tarBillId, attDtoList);
            LBHTAttachmentServiceHelper.bindingAttachment(map);

        } catch (Exception ex) {
            log.error("绑定附件报错", ex.getMessage());
            flag = false;
        }
        return flag;
    }

    @Override
    public String getAttachmentRealPath(String FFileId) {
        // Resolves an FFileId to a physical path through the attachment file service extension.
        return FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(FFileId);
    }
}
