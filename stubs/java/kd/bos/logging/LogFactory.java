// Stand-in for the platform's log factory: loggers over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> c) {
        return getLog(c.getName());
    }

    public static Log getLog(String name) {
        Logger l = Logger.getLogger(name);
        return new Log() {
            public void info(String msg, Object... args) { log(l, Level.INFO, msg, args); }
            public void warn(String msg, Object... args) { log(l, Level.WARNING, msg, args); }
            public void error(String msg, Object... args) { log(l, Level.SEVERE, msg, args); }
        };
    }

    private static void log(Logger l, Level level, String msg, Object[] args) {
        if (!l.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int a = 0;
        for (int i = 0; i < msg.length(); i++) {
            if (msg.startsWith("{}", i) && a < args.length) {
                sb.append(args[a++]);
                i++;
            } else {
                sb.append(msg.charAt(i));
            }
        }
        Throwable t = a < args.length && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        l.log(level, sb.toString(), t);
    }
}
