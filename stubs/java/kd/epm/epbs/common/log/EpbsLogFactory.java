// Stand-in for the base-services module's log factory.
package kd.epm.epbs.common.log;

public class EpbsLogFactory {

    public static WatchLogger getWatchLogInstance(Class<?> cls) {
        return new WatchLogger(cls);
    }

    /** The flag (log to the watch channel) makes no difference here. */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> cls) {
        return new WatchLogger(cls);
    }
}
