package lbht.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件绑定：把已存储的文件登记为另一张单据的附件，不复制文件内容
 */
public class LBHTAttachmentServiceHelper {

    /**
     * Takes the map of AttachmentServiceHelper.genBindingParam (formId, pkId, and attachments as
     * maps of path, attKey and size) and uploads each file path onto that bill and panel, so the
     * new attachment points at the same file. The name is the path's last segment and a new uid
     * is given. Throws when formId is missing.
     */
    @SuppressWarnings("unchecked")
    public static void bindingAttachment(Map<String, Object> map) {
        String formId = (String) map.get("formId");
        if (StringUtils.isBlank(formId)) {
            throw new IllegalArgumentException("附件绑定参数缺少formId");
        }
        for (Map<String, Object> attachment : (List<Map<String, Object>>) map.get("attachments")) {
            String path = (String) attachment.get("path");
            Map<String, Object> item = new HashMap<>();
            item.put("name", path.substring(path.lastIndexOf('/') + 1));
            item.put("size", attachment.get("size"));
            item.put("url", path);
            List<Map<String, Object>> items = new ArrayList<>();
            items.add(item);
            AttachmentServiceHelper.upload(formId, map.get("pkId"), (String) attachment.get("attKey"), items);
        }
    }
}
