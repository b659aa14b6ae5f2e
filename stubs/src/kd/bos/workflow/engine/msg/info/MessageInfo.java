// Stand-in for the kd.bos platform class, which can't be had here: a platform message to send.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/**
 * A message for the message center: to all users, or to the given user ids.
 */
public class MessageInfo {
    private String title;
    private String content;
    private String type;
    private String notifyType;
    private String entityNumber;
    private String pubaccNumber;
    private boolean toAll;
    private List<Long> userIds;
    private String tag;
    private String contentUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    public boolean isToAll() {
        return toAll;
    }

    public void setToAll(boolean toAll) {
        this.toAll = toAll;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
}
