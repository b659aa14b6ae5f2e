// Stand-in for the kd.bos platform class, which can't be had here: loggers over java.util.logging.
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers that write through java.util.logging.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void error(Object error) {
            logger.log(Level.SEVERE, String.valueOf(error), error instanceof Throwable ? (Throwable) error : null);
        }

        @Override
        public void error(String message, Object... args) {
            logger.log(Level.SEVERE, message + " " + Arrays.toString(args));
        }
    }
}
