/*
 * Lists the attachments stored in bos_attachment for one bill, identified by form id, bill primary
 * key and attachment panel key, as maps of display fields such as name, size, download URL,
 * preview URL, creator and creation time. Each record's file id becomes a full attachment URL,
 * which can be wrapped in a session-encrypted form. Records with a blank panel key are given the
 * requested key and saved back in one batch after the loop. ablePreView decides from type, size
 * and JVM system properties whether a preview URL is added.
 */
package lbht.contract.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description: 合同中间侧  获取附件工具
 */
public class ContractAttachmentServiceHelper {


    /**
     * Records encoding failures and the input of every preview check.
     */
    private static Log log=LogFactory.getLog(ContractAttachmentServiceHelper.class);

    /**
     * Same as the four-argument overload with temporary access enabled, so returned URLs are
     * session-encrypted.
     */
    @KSMethod
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return getAttachments(formId, pkId, attachKey, true);
    }

    /**
     * Returns an empty list when the key is null or blank or when no record matches, and never
     * returns null.
     */
    @KSMethod
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean enableTempAccess) {
        List<Map<String, Object>> data = new ArrayList<>();

        // Turns a non-string key into its text, e.g. 123L becomes "123", before it is used in the
        // filter and put in each map as billPkId.
        if (pkId!=null){
            pkId = pkId instanceof String ? pkId : pkId + "";
        }

        // A null or blank key skips the query entirely.
        if (!StringUtils.isBlank(pkId) && (!(pkId instanceof Long) || (Long) pkId != 0)) {
            ORM orm = ORM.create();
            // A record matches only when form id, bill key and panel key all match.
            QFilter[] filters = new QFilter[]{new QFilter("FBillType", "=", formId), new QFilter("FInterID", "=", pkId), new QFilter("fattachmentpanel", "=", attachKey)};
            // Output order follows FNUMBER ascending.
            DynamicObjectCollection dynColl = orm.getByFilter("bos_attachment", filters, "FNUMBER ASC");
            if (dynColl != null && !dynColl.isEmpty()) {
                // Holds records whose panel key is filled in below, so they can be written with a
                // single update.
                List<DynamicObject> upd = new ArrayList<>();
                Iterator<DynamicObject> iterator = dynColl.iterator();

                while (iterator.hasNext()) {
                    DynamicObject obj = iterator.next();
                    Map<String, Object> map = new HashMap<>(32);
                    String name = (String) obj.get("FAttachmentName");
                    String url = null;

                    // If encoding fails, the error is logged and a null URL is passed on; UTF-8 is
                    // a charset every Java platform must support.
                    try {
                        // A file id like "abc?v=1" is reduced to "abc" and then URL-encoded.
                        url = URLEncoder.encode(removeUrlVersion(String.valueOf(obj.get("FFileId"))), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        log.error(e);
                    }

                    String attUrl = UrlService.getAttachmentFullUrl(url);
                    if (enableTempAccess) {
                        attUrl = getEncreptURL(attUrl);
                    }

                    map.put("FFileId", obj.get("FFileId"));
                    map.put("lastModified", obj.get("FModifyTime"));
                    map.put("name", name);
                    // The size is stored as text; a non-numeric value throws NumberFormatException
                    // and ends the whole call.
                    map.put("size", Long.parseLong((String) obj.get("FATTACHMENTSIZE")));
                    map.put("uid", obj.get("FNUMBER"));
                    map.put("url", attUrl);
                    map.put("attPkId", obj.getPkValue());
                    map.put("entityNum", obj.get("FBILLTYPE"));
                    map.put("billPkId", pkId);
                    Object sort = obj.get("sort");
                    if (sort != null) {
                        map.put("sort", sort);
                    }

                    String type = (String) obj.get("FEXTNAME");
                    map.put("type", type);
                    // ablePreView reads the "type" and "size" entries, so both must be in the map
                    // before this check.
                    if (ablePreView(map)) {
                        // The preview URL is the download URL with "download.do" replaced by
                        // "preview.do".
                        map.put("previewurl", attUrl.replace("download.do", "preview.do"));
                    }

                    map.put("description", obj.get("fdescription"));
                    map.put("status", "success");
                    Object attachmentKey = obj.get("fattachmentpanel");
                    // Only records with no panel key are changed and queued for saving.
                    if (StringUtils.isBlank(attachmentKey)) {
                        obj.set("fattachmentpanel", attachKey);
                        upd.add(obj);
                    }

                    // The map reports the requested panel key, whatever the record held.
                    map.put("fattachmentpanel", attachKey);
                    // Creation time is sent as epoch milliseconds.
                    Timestamp createdate = (Timestamp) obj.get("fcreatetime");
                    if (createdate != null) {
                        map.put("createdate", createdate.getTime());
                    }

                    DynamicObject creator = (DynamicObject) obj.get("FCREATEMEN");
                    if (creator != null) {
                        // The creator is shown by the name property of its basedata type.
                        map.put("creator", creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
                    }

                    data.add(map);
                }

                // Only records whose panel key was filled in are written, in one update.
                if (!upd.isEmpty()) {
                    orm.update(upd);
                }
            }
        }

        return data;
    }





    /**
     * Removes every "?v=1" in the text, e.g. "fid?v=1" gives "fid".
     */
    public static String removeUrlVersion(String versionUrl) {
        return versionUrl.replace("?v=1", "");
    }

    public static String getEncreptURL(String url) {
        return EncreptSessionUtils.encryptSession(url);
    }

    /**
     * Preview needs a non-blank type, a non-zero parsable size, the preview switch on, a known
     * extension and a size within the limit.
     */
    public static boolean ablePreView(Map attMap) {
        log.info("kd.bos.servicehelper.AttachmentServiceHelper.ablePreview : " + SerializationUtils.toJsonString(attMap));
        // A non-string type counts as empty, so preview is refused.
        String extName = attMap.get("type") instanceof String ? (String) attMap.get("type") : "";

        Object size = attMap.get("size");
        long fileSize = 0L;
        // A missing or unparsable size stays 0, which also refuses preview.
        if (size != null && NumberUtils.isParsable(String.valueOf(size))) {
            fileSize = Long.parseLong(String.valueOf(size));
        }

        if (!StringUtils.isBlank(extName) && fileSize != 0L) {
            // Boolean.getBoolean is true only when the system property is set to "true" (ignoring
            // case), so an unset property refuses preview.
            boolean enablePreView = Boolean.getBoolean("fileserver.attachment.preview");
            if (!enablePreView) {
                return false;
            } else {
                boolean extCheck = FileUtil.isExtExist(extName);
                if (!extCheck) {
                    return false;
                } else {
                    // Limit is the smaller of preview.size.limit (default 0) and
                    // preview.size.limit.max (default 1048576000); with defaults min(0,
                    // 1048576000) = 0, and 0 means no limit; with a limit of 5000, a 6000-byte
                    // file is refused.
                    Long previewSizeLimit = Math.min(Long.parseLong(System.getProperty("preview.size.limit", "0")), Long.parseLong(System.getProperty("preview.size.limit.max", "1048576000")));
                    return previewSizeLimit == 0L ? true : fileSize <= previewSizeLimit;
                }
            }
        } else {
            // Reached when the type is blank or the size is zero.
            return false;
        }
    }
}
