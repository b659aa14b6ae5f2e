// Stand-in for the kd.bos platform class, which can't be had here: loggers over java.util.logging.
package kd.bos.logging;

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
            logger.logp(Level.INFO, logger.getName(), null, message);
        }

        @Override
        public void error(Object error) {
            if (error instanceof Throwable) {
                logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(((Throwable) error).getMessage()), (Throwable) error);
            } else {
                logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(error));
            }
        }

        @Override
        public void error(String message, Object... args) {
            Object[] all = args == null ? new Object[0] : args;
            Throwable thrown = all.length > 0 && all[all.length - 1] instanceof Throwable ? (Throwable) all[all.length - 1] : null;
            int count = thrown == null ? all.length : all.length - 1;
            StringBuilder text = new StringBuilder();
            String rest = String.valueOf(message);
            int used = 0;
            int at;
            while (used < count && (at = rest.indexOf("{}")) >= 0) {
                text.append(rest, 0, at).append(all[used++]);
                rest = rest.substring(at + 2);
            }
            text.append(rest);
            while (used < count) {
                text.append(' ').append(all[used++]);
            }
            logger.logp(Level.SEVERE, logger.getName(), null, text.toString(), thrown);
        }
    }
}
