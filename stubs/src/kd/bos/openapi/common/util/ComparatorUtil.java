// Stand-in for the kd.bos platform class, which can't be had here: picks the property paths to load and orders them.
package kd.bos.openapi.common.util;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers for the selected property paths of an open API query.
 */
public class ComparatorUtil {

    /**
     * The paths to load: the given ones, in order, less each path that only contains other given
     * paths ("fxyz_entry" when "fxyz_entry.fxyz_qty" is given).
     */
    public static Set<String> getSelect(Set<String> selectSet) {
        Set<String> select = new LinkedHashSet<>();
        for (String path : selectSet) {
            if (selectSet.stream().noneMatch(other -> other.startsWith(path + "."))) {
                select.add(path);
            }
        }
        return select;
    }

    /** Natural string order. */
    public static Comparator<String> getStringComparator() {
        return Comparator.naturalOrder();
    }
}
