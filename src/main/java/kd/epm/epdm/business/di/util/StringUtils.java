/*
 * Static string checks where null counts as empty; whitespace-only strings count as non-empty.
 */
package kd.epm.epdm.business.di.util;

/**
 * 字符串工具
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
