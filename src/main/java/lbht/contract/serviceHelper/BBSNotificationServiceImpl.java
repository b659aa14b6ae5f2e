/*
 * Sends a forum notification on two channels: the platform message center first, then a YZJ
 * public-account push posted as JSON. A static serial number rejects a call whose serial equals
 * that of the previous call. The serial is cleared when no recipient is found or the content link
 * cannot be built, so the same serial can be retried. Recipients are semicolon-separated phone
 * numbers mapped to bos_user ids and openids; an empty phone string addresses everyone. The result
 * is a JSON string holding both message IDs.
 */
package lbht.contract.serviceHelper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import lbht.contract.exception.BBSNotificationException;
import lbht.contract.serviceHelper.bean.YZJMessage;
import lbht.contract.util.PubaccUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 论坛通知服务实现
 */
public class BBSNotificationServiceImpl implements IBBSNotificationService {

    /**
     * 消息随机流水号
     */
    public static volatile String BBS_NOTIFICATION_SERIAL_NUMBER = "";

    @Override
    public String sendNotification(String url, String title, String content, String tag, String phone, String bbsRandomSerialNumber) throws BBSNotificationException {
        // 消息重复验证
        synchronized (BBSNotificationServiceImpl.class) {
            // Only the last serial is remembered, so the sequence A, B, A passes on the third
            // call. The check and the update share one lock, so two concurrent calls with the same
            // serial cannot both pass. A null serial throws NullPointerException.
            if (bbsRandomSerialNumber.equals(BBS_NOTIFICATION_SERIAL_NUMBER)) {
                throw new BBSNotificationException("消息重复");
            }
            // Recorded before any sending. A failure in the YZJ step leaves it set, so the same
            // serial is then rejected.
            BBS_NOTIFICATION_SERIAL_NUMBER = bbsRandomSerialNumber;
        }
        // 云之家openID群
        List<String> useropenIds = new ArrayList<>();
        // 发送消息
        MessageInfo info = new MessageInfo();

        info.setTitle(title);
        info.setContent(content);
        info.setType("activity");
        info.setNotifyType("sysnotice");
        info.setEntityNumber("wf_msg_message");
        info.setPubaccNumber("bbs_notification");
        // 分号分隔的手机号
        if (StringUtils.isEmpty(phone)) {
            // A null or empty phone string broadcasts to everyone instead of looking up users.
            info.setToAll(true);
        } else {
            // "a;b;c" runs three separate user lookups.
            String[] phoneArray = phone.split(";");
            List<Long> userIds = new ArrayList<>();
            for (int i = 0; i < phoneArray.length; i++) {
                try {
                    QFilter qFilter = new QFilter("phone", "=", phoneArray[i]);
                    DynamicObject[] user = BusinessDataServiceHelper.load("bos_user", "id,useropenid", qFilter.toArray());
                    // A phone counts only when exactly one user matches; no match or several
                    // matches are skipped silently. A user without an openid still gets the
                    // message-center message but is left out of the YZJ recipients.
                    if (null != user && user.length == 1) {
                        userIds.add(user[0].getLong("id"));
                        if(!StringUtils.isEmpty(user[0].getString("useropenid"))){
                            useropenIds.add(user[0].getString("useropenid"));
                        }
                    }
                } catch (Exception e) {
                    // A failed lookup is printed and skipped, so the remaining phones are still
                    // tried.
                    e.printStackTrace();
                }
            }
            // Reached only when no phone resolved to a user, before anything has been sent.
            if (0 == userIds.size()) {
                // 未发送，释放流水号以便重试
                BBS_NOTIFICATION_SERIAL_NUMBER = "";
                throw new BBSNotificationException("查无此人");
            }
            info.setUserIds(userIds);
        }
        info.setTag(tag);
        try {
            // The url argument is appended as the param value without encoding.
            info.setContentUrl(UrlService.getDomainContextUrl() + "/?formId=fxyz_bbs_notification&param=" + url);
        } catch (Exception e) {
            BBS_NOTIFICATION_SERIAL_NUMBER = "";
            throw new BBSNotificationException("链接配置有误，请联系管理员检查相关配置");
        }
        Map<String, String> msgResult = new HashMap<>();
        // The message-center ID is sent at this point, before any YZJ work, so later failures do
        // not undo it.
        msgResult.put("cosmicMsgID", String.valueOf(MessageCenterServiceHelper.sendMessage(info)));
        //云之家消息记录
        AppInfo appInfo = AppMetadataCache.getAppInfo("base");
        AppParam apm = new AppParam(appInfo.getId(), RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        // The eid comes from the base app's parameters for the current org.
        String eid = (String) paramWhole.get("eid");
        YZJMessage yzjMessage = new YZJMessage(5);
        // Both settings come from the newest enabled record numbered bbs (sorted by createtime
        // descending, first entry taken). If none exists, the indexing throws, and the catch below
        // rethrows the error as a BBSNotificationException.
        try {
            // 云之家设置
            DynamicObject yunzhijiaSettingData = BusinessDataServiceHelper.load("fxyz_maindatamethod", "fxyz_account,fxyz_password,fxyz_url",
                    new QFilter("number", "=", "bbs").and(new QFilter("enable", "=", "1")).toArray(), "createtime desc")[0];
            String pubId = yunzhijiaSettingData.getString("fxyz_account");
            String pubsercet = yunzhijiaSettingData.getString("fxyz_password");
            String appid = "YOUR_APP_ID";
            String time = String.valueOf(System.currentTimeMillis());
            // 论坛链接
            DynamicObject bbsSettingData = BusinessDataServiceHelper.load("fxyz_token", "fxyz_url",
                    new QFilter("number", "=", "bbs").and(new QFilter("enable", "=", "1")).toArray(), "createtime desc")[0];
            // The same serial used for the duplicate check is also a signing input, together with
            // eid, pubId, the secret and the time.
            yzjMessage.createFrom(eid, pubId, time, bbsRandomSerialNumber, PubaccUtil.sha(eid, pubId, pubsercet, bbsRandomSerialNumber, time));
            // 推送给谁
            if (StringUtils.isEmpty(phone))
                yzjMessage.addTo(eid, null, "all");
            else {
                // Every matched user lacks an openid. The message-center message has already gone
                // out, but this step throws.
                if (0 == useropenIds.size()) {
                    throw new BBSNotificationException("论坛用户有误！");
                }
                yzjMessage.addTo(eid, useropenIds, null);
            }
            // 推送内容
            yzjMessage.createMessage(title, content, bbsSettingData.getString("fxyz_url") + url, appid);
            // 请求头
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // 拼接链接请求
            String cloudHubMsgID = HttpClientUtils.postAppJson(System.getProperty("YunZhiJiaAppHost") + yunzhijiaSettingData.getString("fxyz_url"), headers, JSONObject.parseObject(JSONObject.toJSONString(yzjMessage), Map.class));
            // The raw response text of the post, sent to the YunZhiJiaAppHost system property
            // joined with the configured fxyz_url, is stored as the YZJ message ID.
            msgResult.put("cloudHubMsgID", cloudHubMsgID);
        } catch (Exception e) {
            // Wraps any failure with its message only; the serial stays recorded.
            throw new BBSNotificationException(e.getMessage());
        }
        return JSONObject.toJSONString(msgResult);
    }
}
