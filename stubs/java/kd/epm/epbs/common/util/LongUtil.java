// Stand-in for the base-services module's long conversion.
package kd.epm.epbs.common.util;

public class LongUtil {

    /** Long of a number or numeric text; null for null or blank. */
    public static Long toLong(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String s = o == null ? "" : o.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }
}
