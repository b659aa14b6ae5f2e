// Stand-in for the kd.bos platform class, which can't be had here: text checks.
package kd.bos.dataentity.utils;

/**
 * Blank and empty checks.
 */
public class StringUtils {

    /** True for null, or when the value's text is empty or only whitespace. */
    public static boolean isBlank(Object value) {
        return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
