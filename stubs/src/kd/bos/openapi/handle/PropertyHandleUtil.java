// Stand-in for the kd.bos platform class, which can't be had here: turns loaded records into nested maps of the selected fields.
package kd.bos.openapi.handle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Record to map conversion for open API queries.
 */
public class PropertyHandleUtil {

    /**
     * One map per record. prefixMap holds the field names per path ("fxyz_entry" -> {"fxyz_qty"},
     * root -> top-level fields). An entry becomes a list of row maps, a referenced record a map of
     * its fields plus "id"; a deeper path "a.b" nests: map["a"]["b"]. Multi-language values give
     * their text, and a referenced record or entry listed as a plain field gives its id map(s).
     */
    public static List<Map<String, Object>> toMapListRoot(String entityNumber, String root, DynamicObject[] records, Map<String, Set<String>> prefixMap) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : records == null ? new DynamicObject[0] : records) {
            rows.add(toMap(record, root, root, prefixMap));
        }
        return rows;
    }

    private static Map<String, Object> toMap(DynamicObject record, String path, String root, Map<String, Set<String>> prefixMap) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String field : prefixMap.getOrDefault(path, Collections.emptySet())) {
            map.put(field, plain(record == null ? null : record.get(field)));
        }
        // The next name of each longer path under this one, e.g. "fxyz_customer" for "fxyz_customer.fxyz_type".
        String start = root.equals(path) ? "" : path + ".";
        Set<String> names = new LinkedHashSet<>();
        for (String prefix : prefixMap.keySet()) {
            if (!prefix.equals(root) && prefix.startsWith(start)) {
                names.add(prefix.substring(start.length()).split("\\.")[0]);
            }
        }
        for (String name : names) {
            Object value = record == null ? null : record.get(name);
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    list.add(toMap(row, start + name, root, prefixMap));
                }
                map.put(name, list);
            } else {
                DynamicObject ref = value instanceof DynamicObject ? (DynamicObject) value : null;
                Map<String, Object> sub = toMap(ref, start + name, root, prefixMap);
                sub.put("id", ref == null ? null : ref.getPkValue());
                map.put(name, sub);
            }
        }
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof LocaleString) {
            return value.toString();
        } else if (value instanceof DynamicObject) {
            return Collections.singletonMap("id", ((DynamicObject) value).getPkValue());
        } else if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                list.add(plain(row));
            }
            return list;
        }
        return value;
    }
}
