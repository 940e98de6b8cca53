/*
 * Wraps one java.util.logging logger named after the application package and shares it through a
 * single instance. trace writes at FINE, which default logging settings hide; log writes at INFO,
 * and log with a throwable writes at WARNING.
 */
package selveria.cfmu.chmi.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application logger, written through java.util.logging.
 */
public final class LoggerAccess {
    private static final LoggerAccess INSTANCE = new LoggerAccess();

    private final Logger logger = Logger.getLogger("selveria.cfmu.chmi");

    private LoggerAccess() {
    }

    public static LoggerAccess getLogger() {
        return INSTANCE;
    }

    public void trace(final String message) {
        logger.fine(message);
    }

    public void log(final String message) {
        logger.info(message);
    }

    public void log(final String message, final Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }
}
