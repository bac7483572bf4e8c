// Stand-in for the platform's logger: "{}" placeholders take the arguments; a trailing Throwable is logged with its trace.
package kd.bos.logging;

/**
 * Only info, warn and error are declared in this stub; the platform's Log also has debug.
 */
public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);
}
