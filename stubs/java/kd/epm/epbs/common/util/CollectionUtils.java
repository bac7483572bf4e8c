// Stand-in for the base-services module's collection utilities.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    @SafeVarargs
    public static <T> List<T> newArrayList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
