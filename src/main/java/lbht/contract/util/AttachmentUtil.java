/*
 * Adds a file to a form's attachment panel. The content goes into the temporary file cache, is
 * moved to the file service, is registered with AttachmentServiceHelper.upload, and the new
 * bos_attachment id is then found again by its generated uid. One overload reads the content from
 * a URL and buffers it in memory through cloneInputStream; the other takes a byte array. Both
 * return a map holding the attachment id and fnumber, the generated uid. getDynObj builds a
 * bos_attachment record from the same attachment map keys.
 */
package lbht.contract.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.util.ByteArrayInputStream;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.util.io.ByteArrayOutputStream;

public class AttachmentUtil {

    private static final Log logger = LogFactory.getLog(AttachmentUtil.class);


    /**
     * 通过url下载文件并上传到附件面板
     * @param formId
     * @param targetPkid
     * @param attachKey
     * @param url
     * @return
     * @throws Exception
     */
    public static Map<String, Object> uploadTargetAttachmentsWithCopy(String formId, Object targetPkid,
                                                                      String attachKey, String url, Map<String, Object> attachItem) throws Exception {

        List<Map<String, Object>> attachments = new ArrayList<>();

        //返回的包含附件面板id
        Map<String, Object> saveData = new HashMap<>();

        DynamicObjectCollection dynColl = new DynamicObjectCollection((DynamicObjectType)ORM.create().getDataEntityType("bos_attachment"), null);

        // The old uid supplies the trailing index reused in the new uid.
        String originUid = (String)attachItem.get("uid");

        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String tempUrl = "";
        InputStream inputStream = HttpClientUtil.getISFromURL(url);
        //修改uid
        long time = new Date().getTime();
        // The same millisecond time is stored as lastModified and embedded in the new uid.
        attachItem.put("lastModified", time);
        attachItem.put("status", "success");
        StringBuffer newUid = new StringBuffer("rc-upload-");
        newUid.append(time);
        newUid.append("-");
        String uidIndex = null;
        // New uid is rc-upload-time-suffix. Example: time 123 and old uid rc-upload-99-4 give
        // rc-upload-123-4; an empty old uid gives suffix 1. A non-empty uid with no dash after its
        // first character leaves the suffix null, which StringBuffer appends as the text null.
        if(!StringUtils.isEmpty(originUid)){
            int index = originUid.lastIndexOf("-");
            if(index>0){
                uidIndex = originUid.substring(index+1);
            }
        } else {
            uidIndex = "1";
        }
        newUid.append(uidIndex);
        attachItem.put("uid", newUid.toString());

        // cloneInputStream reads the downloaded stream to its end into an in-memory copy in
        // inputs[1] and closes the source; the byte count becomes size, so the whole file is held
        // in memory.
        InputStream[] inputs = new InputStream[2];
        inputs[0] = inputStream;
        long size = cloneInputStream(inputs);
        InputStream input = inputs[1];
        attachItem.put("size", size);

        //存入临时文件缓存
        tempUrl = tempFileCache.saveAsUrl((String)attachItem.get("name"), input, 7200);
        // The cache URL is session-encrypted and prefixed with the client context path, a slash
        // added when missing (abc becomes abc/), and the result is passed to
        // saveTempToFileService.
        tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
        String address = RequestContext.get().getClientFullContextPath();
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        tempUrl = address + tempUrl;

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        String appId = dataEntityType.getAppId();
        String name = (String)attachItem.get("name");
        attachItem.put("url", tempUrl);
        // filesource keeps the original download URL, while url is replaced next by the
        // file-service path.
        attachItem.put("filesource", url);
        String path = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, formId, targetPkid, name);

        attachItem.put("url", path);

        // Upload path: upload registers the attachment map, then bos_attachment is queried by
        // FNUMBER equal to the new uid to recover the id. The query must return a row, since
        // get(0) is called without a check.
        if(0 == dynColl.size()) {
            attachments.add(attachItem);
            logger.info("附件面板数据正常的保存！" + JSONObject.toJSONString(attachments));
            AttachmentServiceHelper.upload(formId, targetPkid, attachKey, attachments);
            QFilter qFilter = new QFilter("FNUMBER", "=", newUid.toString());
            logger.info("newuid = " + newUid.toString());
            DynamicObjectCollection attachmentData = QueryServiceHelper.query("bos_attachment", "id, ffileid",qFilter.toArray());
            logger.info("查询到的保存记录：" + (attachmentData.size() == 0? "空" : String.valueOf(attachmentData.size())));
            logger.info("查询到的保存记录：" + (attachmentData.size() == 0? "空" : DynamicObjectSerializeUtil.serialize(new DynamicObject[]{attachmentData.get(0)}, attachmentData.get(0).getDynamicObjectType())));
            saveData.put("id", attachmentData.get(0).getLong("id"));
        } else {
            logger.info("带爱数文档id的保存: " + DynamicObjectSerializeUtil.serialize(dynColl.toArray(new DynamicObject[0]), dynColl.getDynamicObjectType()));
            DynamicObject[] save = (DynamicObject[])SaveServiceHelper.save(dynColl.toArray(new DynamicObject[0]));

            saveData.put("id", null == save[0].getPkValue()?save[0].getLong("id"):save[0].getPkValue());
        }

        // fnumber lets callers find the attachment again by its uid.
        saveData.put("fnumber", newUid.toString());
        try {
            // Close failures are only logged, so the id already stored is still returned.
            if(null != input) {
                input.close();
            }
            if(null != inputStream) {
                inputStream.close();
            }

        } catch (IOException e) {
            logger.info("保存文件错误: " + e.getMessage());
        }


        return saveData;
    }

    /**
     * 将文件数据作为附件上传到附件面板
     * @param formId
     * @param targetPKId
     * @param attachKey
     * @param attachItem 保存数据
     * @param fileData 文件内容
     * @return
     * @throws Exception
     */
    public static Map<String, Object> uploadTargetAttachmentsWithCopy(String formId, Object targetPKId,
                                                                      String attachKey, Map<String, Object> attachItem, byte[] fileData) throws Exception {

        List<Map<String, Object>> attachments = new ArrayList<>();

        //返回的包含附件面板id
        Map<String, Object> saveData = new HashMap<>();

        DynamicObjectCollection dynColl = new DynamicObjectCollection((DynamicObjectType)ORM.create().getDataEntityType("bos_attachment"), null);

        String originUid = (String)attachItem.get("uid");

        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String tempUrl = "";
        // Same steps as the URL overload, but the content is the given byte array, so size is
        // simply fileData.length and no stream copy is made.
        ByteArrayInputStream stream = new ByteArrayInputStream(fileData);
        //修改uid
        long time = new Date().getTime();
        attachItem.put("lastModified", time);
        attachItem.put("status", "success");
        StringBuffer newUid = new StringBuffer("rc-upload-");
        newUid.append(time);
        newUid.append("-");
        String uidIndex = null;
        if(!StringUtils.isEmpty(originUid)){
            int index = originUid.lastIndexOf("-");
            if(index>0){
                uidIndex = originUid.substring(index+1);
            }
        } else {
            uidIndex = "1";
        }
        newUid.append(uidIndex);
        attachItem.put("uid", newUid.toString());
        attachItem.put("size", fileData.length);

        //存入临时文件缓存
        tempUrl = tempFileCache.saveAsUrl((String)attachItem.get("name"), stream, 7200);
        tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
        String address = RequestContext.get().getClientFullContextPath();
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        tempUrl = address + tempUrl;

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        String appId = dataEntityType.getAppId();
        String name = (String)attachItem.get("name");
        attachItem.put("url", tempUrl);
        // url was just set to the temp URL, so filesource here records that temp URL, unlike the
        // URL overload which records the source address.
        attachItem.put("filesource", attachItem.get("url"));
        String path = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, formId, targetPKId, name);

        attachItem.put("url", path);

        attachments.add(attachItem);
        logger.info("附件面板数据正常的保存！" + JSONObject.toJSONString(attachments));
        // upload is always called here; the id again comes from querying bos_attachment by the new
        // uid, which must match a row.
        AttachmentServiceHelper.upload(formId, targetPKId, attachKey, attachments);
        QFilter qFilter = new QFilter("FNUMBER", "=", newUid.toString());
        logger.info("newuid = " + newUid.toString());
        DynamicObjectCollection attachmentData = QueryServiceHelper.query("bos_attachment", "id, ffileid",qFilter.toArray());
        logger.info("查询到的保存记录：" + (attachmentData.size() == 0? "空" : String.valueOf(attachmentData.size())));
        logger.info("查询到的保存记录：" + (attachmentData.size() == 0? "空" : DynamicObjectSerializeUtil.serialize(new DynamicObject[]{attachmentData.get(0)}, attachmentData.get(0).getDynamicObjectType())));
        saveData.put("id", attachmentData.get(0).getLong("id"));

        saveData.put("fnumber", newUid.toString());
        try {
            if(null != stream) {
                stream.close();
            }

        } catch (IOException e) {
            logger.info("保存文件错误: " + e.getMessage());
        }


        return saveData;
    }



    /**
     * Builds, without saving, a bos_attachment record from an attachment map: a fresh id from ORM,
     * the uid as FNUMBER, form id and primary key, times, names, extension, size, current user,
     * panel key, description and optional sort. It also writes extName and the possibly capped
     * size back into attach.
     */
    private static DynamicObject getDynObj(String formId, Object pkId, Map<String, Object> attach,
                                           String attachKey) {
        logger.info("构建后的附件面板data:" + JSON.toJSONString(attach));
        ORM orm = ORM.create();
        DynamicObjectType entityType = (DynamicObjectType)orm.getDataEntityType("bos_attachment");
        DynamicObject dynamicObject = new DynamicObject(entityType);
        long id = orm.genLongId(entityType);
        dynamicObject.set("id", id);
        dynamicObject.set("FNUMBER", attach.get("uid"));
        dynamicObject.set("FBillType", formId);
        dynamicObject.set("FInterID", pkId);
        // lastModified and uploadTime must hold Long values when present; absent ones default to
        // the current time.
        Object lastModified = attach.get("lastModified");
        if(lastModified != null) {
            dynamicObject.set("FModifyTime", new Date((Long) lastModified));
        } else {
            dynamicObject.set("FModifyTime", new Date());
        }

        if(attach.containsKey("uploadTime")) {
            dynamicObject.set("fcreatetime", new Date((Long) attach.get("uploadTime")));
        } else {
            dynamicObject.set("fcreatetime", new Date());
        }

        String name = (String)attach.get("name");
        dynamicObject.set("FaliasFileName", name);
        dynamicObject.set("FAttachmentName", name);
        // Extension is the text after the last dot: report.PDF gives PDF; a name with no dot
        // yields the whole name, since lastIndexOf returns -1.
        String extName = name != null?name.substring(name.lastIndexOf('.') + 1):"";
        dynamicObject.set("FExtName", extName);
        attach.put("extName", extName);
        long compressPicSize = AttachmentServiceHelper.getCompressPicSize();
        Long size;
        // Image files over the compression threshold, given in units of 1024 bytes, are recorded
        // at the threshold. Example: threshold 500 and size 800000 give 800000 > 512000, so 512000
        // is stored; a threshold of 0 turns capping off. attach must hold a size whose text parses
        // as a long.
        if("jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,dcx,pic,tif,wmf".contains(extName.toLowerCase()) && compressPicSize != 0L && Long.parseLong(attach.get("size").toString()) > compressPicSize * 1024L) {
            size = compressPicSize * 1024L;
        } else {
            size = Long.parseLong(attach.get("size").toString());
        }

        dynamicObject.set("FATTACHMENTSIZE", size);
        // The stored size is copied back so the map matches the record.
        attach.put("size", size);
        dynamicObject.set("FCREATEMEN", RequestContext.get().getUserId());
        dynamicObject.set("fattachmentpanel", attachKey);
        dynamicObject.set("fdescription", attach.get("description"));
        Object sortObj = attach.get("sort");
        if(sortObj != null) {
            dynamicObject.set("sort", sortObj);
        }

        return dynamicObject;
    }

    // 读出inputs[0]的全部内容，放入inputs[1]的内存流中，返回读取的字节数
    private static long cloneInputStream(InputStream[] inputs) throws IOException {
        // Needs a slot for the copy; a shorter array returns 0 without reading or closing
        // anything.
        if(inputs.length < 2) {
            return 0L;
        } else {
            long size = 0L;

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;

                InputStream input = inputs[0];
                // Copies in 1 KB chunks until end of stream: 2500 bytes arrive as 1024, 1024 and
                // 452, and size ends at 2500.
                while ((len = input.read(buffer)) > -1) {
                    baos.write(buffer, 0, len);
                    size += len;
                }

                baos.flush();
                // The copy is a new in-memory stream over all bytes read, independent of the
                // source closed next.
                inputs[1] = new ByteArrayInputStream(baos.toByteArray());
            } finally {
                // The source is closed here, also when reading fails, so callers must not read
                // inputs[0] afterwards. A read error reaches the caller.
                inputs[0].close();
            }

            return size;
        }
    }
}
