// Stand-in for the kd.bos platform class, which can't be had here: an open API error with a formatted message.
package kd.bos.openapi.common.exception;

/**
 * An open API failure. The message is the format filled with args; "%i" counts as "%s".
 */
public class OpenApiException extends RuntimeException {
    public OpenApiException(String format, Object... args) {
        super(String.format(format.replace("%i", "%s"), args));
    }
}
