package lbht.contract.serviceHelper.bean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * A public-account message, serialised by fastjson as
 * {"from":{...},"to":[{...}],"type":5,"msg":{...}}.
 */
@JSONType(orders = {"from", "to", "type", "msg"})
public class YZJMessage {
    private final int type;
    private Map<String, Object> from;
    private final List<Map<String, Object>> to = new ArrayList<>();
    private Map<String, Object> msg;

    public YZJMessage(int type) {
        this.type = type;
    }

    /** Sender: enterprise no, public account id, time, nonce and signature token. */
    public void createFrom(String no, String pub, String time, String nonce, String pubtoken) {
        from = new LinkedHashMap<>();
        from.put("no", no);
        from.put("pub", pub);
        from.put("time", time);
        from.put("nonce", nonce);
        from.put("pubtoken", pubtoken);
    }

    /** Adds a receiver entry; a null user list or code is left out of the JSON. */
    public void addTo(String no, List<String> user, String code) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("no", no);
        entry.put("user", user);
        entry.put("code", code);
        to.add(entry);
    }

    public void createMessage(String title, String text, String url, String appid) {
        msg = new LinkedHashMap<>();
        msg.put("title", title);
        msg.put("text", text);
        msg.put("url", url);
        msg.put("appid", appid);
    }

    public Map<String, Object> getFrom() {
        return from;
    }

    public List<Map<String, Object>> getTo() {
        return to;
    }

    public int getType() {
        return type;
    }

    public Map<String, Object> getMsg() {
        return msg;
    }
}
