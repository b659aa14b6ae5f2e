// Stand-in for the kd.bos platform class, which can't be had here: parses login times.
package kd.bos.login.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date parsing for session login times.
 */
public class DateUtils {

    /** Parses "yyyy-MM-dd HH:mm:ss" text; null or unparsable text gives null. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
