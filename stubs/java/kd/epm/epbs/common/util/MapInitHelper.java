// Stand-in for the base-services module's map builder.
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapInitHelper {

    /** Map of the key/value pairs given in turn: ofMap(k1, v1, k2, v2, ...). */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... kv) {
        Map<K, V> map = new LinkedHashMap<>(kv.length);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put((K) kv[i], (V) kv[i + 1]);
        }
        return map;
    }
}
