// Stand-in for the base-services module's logger that also times a stretch of work (java.util.logging underneath).
package kd.epm.epbs.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WatchLogger {
    private final Logger logger;
    private final ThreadLocal<Long> start = new ThreadLocal<>();

    WatchLogger(Class<?> cls) {
        this.logger = Logger.getLogger(cls.getName());
    }

    /** Starts the clock; later messages of this thread carry the time since. */
    public void startWatch() {
        start.set(System.currentTimeMillis());
    }

    private String watched(String msg) {
        Long t = start.get();
        return t == null ? msg : msg + " (" + (System.currentTimeMillis() - t) + " ms)";
    }

    public void info(String msg) {
        logger.info(watched(msg));
    }

    public void warn(String msg) {
        logger.warning(watched(msg));
    }

    public void error(String msg) {
        logger.severe(watched(msg));
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e), e);
    }

    public void error(String msg, Throwable e) {
        logger.log(Level.SEVERE, watched(msg), e);
    }
}
