package kd.epm.epdm.common.util;

public class LongUtil {

    /**
     * 转为long，空值为0
     */
    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return toLong(value.toString());
    }

    public static long toLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.trim());
    }

    private LongUtil() {
    }
}
