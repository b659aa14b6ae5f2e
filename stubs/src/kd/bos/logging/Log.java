// Stand-in for the kd.bos platform class, which can't be had here: the logger contract.
package kd.bos.logging;

/**
 * A named logger.
 */
public interface Log {
    void info(String message);

    /** Logs a throwable with its stack trace, or any other object as text. */
    void error(Object error);

    /**
     * Logs a message. Each "{}" takes the next argument, arguments left over are appended, and a
     * last Throwable argument is logged with its stack trace.
     */
    void error(String message, Object... args);
}
