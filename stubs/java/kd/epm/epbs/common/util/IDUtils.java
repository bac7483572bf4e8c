// Stand-in for the base-services module's id helpers (an id of null or 0 is "no id").
package kd.epm.epbs.common.util;

public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isNull(id);
    }

    /** Long of a number or numeric text; 0 for null or blank. */
    public static Long toLong(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String s = o == null ? "" : o.toString().trim();
        return s.isEmpty() ? 0L : Long.valueOf(s);
    }

    /** As toLong, but null where the value is no number. */
    public static Long toLong2(Object o) {
        try {
            return toLong(o);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String toString(long id) {
        return String.valueOf(id);
    }
}
