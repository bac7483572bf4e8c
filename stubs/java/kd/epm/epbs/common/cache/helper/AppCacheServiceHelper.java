// Stand-in for the base-services module's application cache: values kept in memory until they expire.
package kd.epm.epbs.common.cache.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCacheServiceHelper {
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    /** Keeps the value for timeoutSeconds. */
    public static void put(String key, Object value, int timeoutSeconds) {
        CACHE.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        Object[] v = CACHE.get(key);
        if (v != null && (Long) v[1] < System.currentTimeMillis()) {
            CACHE.remove(key);
            v = null;
        }
        return v == null ? null : (T) v[0];
    }
}
