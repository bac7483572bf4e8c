/*
 * Static collection check that treats null the same as an empty collection.
 */
package kd.epm.epdm.business.di.util;

import java.util.Collection;

/**
 * 集合工具
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
