// Stand-in for the kd.bos platform class, which can't be had here: an open API error with a formatted message.
package kd.bos.openapi.common.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * An open API failure. The message is format filled with args; "%i" counts as "%s", and a format
 * that still does not fit is kept as is with the arguments appended, so building never throws.
 */
public class OpenApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OpenApiException(String format, Object... args) {
        super(message(format, args));
    }

    private static String message(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format.replace("%i", "%s"), args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
