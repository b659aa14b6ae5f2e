// Stand-in for the kd.bos platform class, which can't be had here: an open API error with a formatted message.
package kd.bos.openapi.common.exception;

public class OpenApiException extends RuntimeException {
    public OpenApiException(String format, Object... args) {
        super(String.format(format, args));
    }
}
