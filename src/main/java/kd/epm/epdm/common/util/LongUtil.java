/*
 * Parses trimmed text as a long; null or blank gives 0, and other non-numeric text throws
 * NumberFormatException.
 */
package kd.epm.epdm.common.util;

public class LongUtil {

    public static long toLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.trim());
    }

    private LongUtil() {
    }
}
