// Stand-in for the platform class json.JSON, which can't be had here: JSON text through fastjson.
package json;

/**
 * JSON text of objects, written by fastjson.
 */
public class JSON {
    public static String toJSONString(Object object) {
        return com.alibaba.fastjson.JSON.toJSONString(object);
    }
}
