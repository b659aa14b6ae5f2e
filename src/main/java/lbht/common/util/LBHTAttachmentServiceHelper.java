package lbht.common.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件绑定：把已存储的文件登记为另一张单据的附件，不复制文件内容
 */
public class LBHTAttachmentServiceHelper {

    private static final Log log = LogFactory.getLog(LBHTAttachmentServiceHelper.class);

    /**
     * Takes the map of AttachmentServiceHelper.genBindingParam (formId, pkId, and attachments as
     * maps of path, attKey and size) and saves one new bos_attachment record per attachment on
     * that bill and panel, pointing at the same file. The name is the path's last segment, the
     * uid ("rc-upload-" + the record id) is new. Throws when formId or pkId is missing.
     */
    @SuppressWarnings("unchecked")
    public static void bindingAttachment(Map<String, Object> map) {
        Object formId = map == null ? null : map.get("formId");
        if (StringUtils.isBlank(formId)) {
            throw new IllegalArgumentException("附件绑定参数缺少formId");
        }
        Object pkId = map.get("pkId");
        if (StringUtils.isBlank(pkId)) {
            throw new IllegalArgumentException("附件绑定参数缺少pkId");
        }
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) map.get("attachments");
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        ORM orm = ORM.create();
        DynamicObjectType type = (DynamicObjectType) orm.getDataEntityType("bos_attachment");
        // 创建人：当前用户，没有用户记录时为空
        DynamicObject creator = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
        List<DynamicObject> records = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            String path = (String) attachment.get("path");
            String name = path == null ? null : path.substring(path.lastIndexOf('/') + 1);
            Object size = attachment.get("size");
            long id = orm.genLongId(type);
            DynamicObject record = new DynamicObject(type);
            record.set("id", id);
            record.set("FNUMBER", "rc-upload-" + id);
            record.set("FBillType", formId.toString());
            record.set("FInterID", pkId.toString());
            record.set("FFileId", path);
            record.set("FAttachmentName", name);
            record.set("FaliasFileName", name);
            record.set("FExtName", name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "");
            record.set("FATTACHMENTSIZE", size == null ? "0" : size.toString());
            record.set("FModifyTime", new Date());
            record.set("fcreatetime", new Timestamp(System.currentTimeMillis()));
            record.set("FCREATEMEN", creator);
            record.set("fattachmentpanel", attachment.get("attKey"));
            record.set("fdescription", null);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        log.info("附件绑定完成：" + formId + "，" + pkId + "，数量：" + records.size());
    }
}
