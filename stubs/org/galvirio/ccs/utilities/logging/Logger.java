/*
 * Stand-in for the maker's logging utilities (org.galvirio.ccs.utilities.logging), which no
 * registry serves: hands each call on to java.util.logging.
 */
package org.galvirio.ccs.utilities.logging;

public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warning(String message) {
        logger.warning(message);
    }
}
