// Stand-in for the platform's per-thread cache (cleared with DB.reset()).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    public static Object get(String key, Supplier<?> supplier) {
        Map<String, Object> map = CACHE.get();
        if (!map.containsKey(key)) {
            map.put(key, supplier.get());
        }
        return map.get(key);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
