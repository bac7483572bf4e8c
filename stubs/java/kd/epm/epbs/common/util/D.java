// Stand-in for the base-services module's short value-conversion helpers.
package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.util.Collections;

public class D {

    /** Text of the value; null for null and for "". */
    public static String s(Object o) {
        if (o == null) {
            return null;
        }
        String s = o.toString();
        return s.isEmpty() ? null : s;
    }

    /** Long value; 0 for null or blank text. */
    public static long l(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String s = s(o);
        return s == null || s.trim().isEmpty() ? 0L : new BigDecimal(s.trim()).longValue();
    }

    /** Int value; 0 for null or blank text. */
    public static int i(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        String s = s(o);
        return s == null || s.trim().isEmpty() ? 0 : Integer.parseInt(s.trim());
    }

    /** Decimal value; null for null or blank text. */
    public static BigDecimal n(Object o) {
        if (o == null || o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        String s = o.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /** Truth of the value: true, "1", "true" (any case), "Y" or a non-zero number. */
    public static boolean x(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue() != 0;
        }
        String s = s(o);
        return s != null && ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()) || "Y".equalsIgnoreCase(s.trim()));
    }

    public static String upperFirst(String s) {
        return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** "?,?,?" with n marks. */
    public static String joinAsk(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }
}
