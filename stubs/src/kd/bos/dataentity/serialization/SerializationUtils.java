// Stand-in for the kd.bos platform class, which can't be had here: JSON text through fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Serialization of objects to text.
 */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
