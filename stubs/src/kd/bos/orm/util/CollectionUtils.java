// Stand-in for the kd.bos platform class, which can't be had here: empty checks for maps and collections.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe empty checks.
 */
public class CollectionUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
