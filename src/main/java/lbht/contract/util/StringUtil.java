/*
 * Small conversions: copying an ORM localized value into a LocaleString, and serializing one
 * DynamicObject to text by its own type.
 */
package lbht.contract.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

public class StringUtil {
    /**
     * Copies every locale entry; any other type throws RuntimeException naming the class, and null
     * throws NullPointerException from getClass.
     */
    public static LocaleString getLocaleString(Object value) {
        if (value instanceof OrmLocaleValue) {
            Map<String,String> map = new HashMap<>(16);
            for (String loId: ((OrmLocaleValue) value).keySet()) {
                map.put(loId,((OrmLocaleValue) value).get(loId));
            }
            return LocaleString.fromMap(map);

        } else {
            throw new RuntimeException("无效的类型." + value.getClass().getName());
        }
    }

    /**
     * Serializes a one-element array with the object's own type, so obj must not be null.
     */
    public static String jsonDynamicObj(DynamicObject obj){
        return DynamicObjectSerializeUtil.serialize(new DynamicObject[]{obj},obj.getDynamicObjectType());
    }
}
