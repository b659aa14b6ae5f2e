// Stand-in for the kd.bos platform class, which can't be had here: a bill's attachments as bos_attachment records over the local file service.
package kd.bos.servicehelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

/**
 * A bos_attachment record ties a stored file (FFileId, its file service path) to a bill: FBillType
 * is the bill's entity, FInterID its id as text, fattachmentpanel the panel, FNUMBER the uid.
 * FATTACHMENTSIZE is kept as text, fcreatetime as a Timestamp and FCREATEMEN as the creator's
 * bos_user record (null when the store has none).
 */
public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    /**
     * Moves a temp cache file (found by the id in tempUrl) into the file service at
     * "/appId/formId/pkId/&lt;new uuid&gt;/name" and answers that path.
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("附件名称不能为空");
        }
        byte[] data = CacheFactory.getCommonCacheFactory().getTempFileCache().getBytes(tempUrl);
        if (data == null) {
            throw new IllegalStateException("临时文件不存在或已过期: " + tempUrl);
        }
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + UUID.randomUUID() + "/" + name;
        FileServiceFactory.getAttachmentFileService().write(path, data);
        return path;
    }

    /**
     * Saves one record per attachment map (uid, name, size, url = file service path, lastModified
     * in millis, description) on the bill's panel. A blank uid gets a new one.
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> records = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            String uid = (String) attachment.get("uid");
            DynamicObject record = newRecord(formId, pkId, attachKey, (String) attachment.get("url"), (String) attachment.get("name"),
                    attachment.get("size"), uid == null || uid.isEmpty() ? "rc-upload-" + UUID.randomUUID() : uid);
            Object lastModified = attachment.get("lastModified");
            record.set("FModifyTime", lastModified instanceof Number ? new Date(((Number) lastModified).longValue()) : new Date());
            record.set("fdescription", attachment.get("description"));
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * The bill's attachments on the panel, ordered by FNUMBER, as maps of name, url (download
     * address), attPkId, uid, size (Long), type (extension), FFileId, lastModified (Long millis),
     * description and status. Empty when pkId is null or blank or nothing is found.
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (pkId == null || pkId.toString().trim().isEmpty()) {
            return result;
        }
        QFilter[] filters = {new QFilter("FBillType", "=", formId), new QFilter("FInterID", "=", pkId.toString()),
                new QFilter("fattachmentpanel", "=", attachKey)};
        for (DynamicObject record : ORM.select(ENTITY, filters, "FNUMBER")) {
            String fileId = record.getString("FFileId");
            Map<String, Object> map = new HashMap<>();
            map.put("name", record.getString("FAttachmentName"));
            map.put("url", UrlService.getAttachmentFullUrl(encode(fileId)));
            map.put("attPkId", record.getPkValue());
            map.put("uid", record.getString("FNUMBER"));
            map.put("size", sizeOf(record));
            map.put("type", record.getString("FExtName"));
            map.put("FFileId", fileId);
            Date modified = record.getDate("FModifyTime");
            map.put("lastModified", modified == null ? null : modified.getTime());
            map.put("description", record.get("fdescription"));
            map.put("status", "success");
            result.add(map);
        }
        return result;
    }

    /** The record's file path and size, or null when there is no such record. */
    public static AttachmentDto getAttachmentInfoByAttPk(Object attPkId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(attPkId, ENTITY);
        return record == null ? null : new AttachmentDto(record.getString("FFileId"), sizeOf(record));
    }

    /** Plain maps: formId, pkId and attachments, a list of maps of path, attKey and size (Long). */
    public static Map<String, Object> genBindingParam(String formId, Object pkId, List<AttDto> atts) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (AttDto att : atts) {
            Map<String, Object> map = new HashMap<>();
            map.put("path", att.getPath());
            map.put("attKey", att.getAttKey());
            map.put("size", att.getSize());
            attachments.add(map);
        }
        Map<String, Object> param = new HashMap<>();
        param.put("formId", formId);
        param.put("pkId", pkId);
        param.put("attachments", attachments);
        return param;
    }

    /** No picture compression here. */
    public static long getCompressPicSize() {
        return 0L;
    }

    /** Deletes the bill's record with that uid; the file stays, other records may share it. */
    public static void remove(String formId, Object pkId, String uid) {
        ORM.delete(ENTITY, new QFilter[]{new QFilter("FBillType", "=", formId), new QFilter("FInterID", "=", String.valueOf(pkId)),
                new QFilter("FNUMBER", "=", uid)});
    }

    /** Deletes all records of the bill; the files stay. */
    public static void remove(String formId, Object pkId) {
        ORM.delete(ENTITY, new QFilter[]{new QFilter("FBillType", "=", formId), new QFilter("FInterID", "=", String.valueOf(pkId))});
    }

    private static DynamicObject newRecord(String formId, Object pkId, String attachKey, String path, String name, Object size, String uid) {
        ORM orm = ORM.create();
        DynamicObject record = new DynamicObject(orm.getDataEntityType(ENTITY));
        record.set("id", orm.genLongId(record.getDynamicObjectType()));
        record.set("FNUMBER", uid);
        record.set("FBillType", formId);
        record.set("FInterID", String.valueOf(pkId));
        record.set("FFileId", path);
        record.set("FAttachmentName", name);
        record.set("FaliasFileName", name);
        record.set("FExtName", name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "");
        record.set("FATTACHMENTSIZE", size == null ? "0" : size.toString());
        record.set("FModifyTime", new Date());
        record.set("fcreatetime", new Timestamp(System.currentTimeMillis()));
        record.set("FCREATEMEN", BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user"));
        record.set("fattachmentpanel", attachKey);
        record.set("fdescription", null);
        return record;
    }

    private static long sizeOf(DynamicObject record) {
        Object size = record.get("FATTACHMENTSIZE");
        if (size instanceof Number) {
            return ((Number) size).longValue();
        }
        try {
            return size == null ? 0L : Long.parseLong(size.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String encode(String path) {
        try {
            return URLEncoder.encode(path == null ? "" : path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
