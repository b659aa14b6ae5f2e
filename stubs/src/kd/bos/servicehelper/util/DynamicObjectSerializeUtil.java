// Stand-in for the kd.bos platform class, which can't be had here: records as a JSON array.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {
    /**
     * A referenced record is written as its id, an entry as an array, a multi-language value as
     * an object keyed by locale.
     */
    public static String serialize(DynamicObject[] records, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (DynamicObject record : records) {
            array.add(toJson(record));
        }
        return array.toJSONString();
    }

    private static JSONObject toJson(DynamicObject record) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> entry : record.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            }
            json.put(entry.getKey(), value);
        }
        return json;
    }
}
