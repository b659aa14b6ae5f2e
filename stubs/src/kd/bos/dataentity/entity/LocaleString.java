// Stand-in for the kd.bos platform class, which can't be had here: a multi-language text, one value per locale.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {
    public LocaleString() {
    }

    /** A text in the default locale, zh_CN. */
    public LocaleString(String value) {
        put("zh_CN", value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString value = new LocaleString();
        value.putAll(map);
        return value;
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        return getLocaleValue_zh_CN();
    }
}
