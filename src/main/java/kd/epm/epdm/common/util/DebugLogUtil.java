/*
 * True only when the JVM system property epdm.debug.printsql equals true, ignoring case; unset
 * means false.
 */
package kd.epm.epdm.common.util;

/**
 * 调试日志开关，系统属性 epdm.debug.printsql=true 时打印SQL
 */
public class DebugLogUtil {

    public static boolean isPrintSQL() {
        return Boolean.getBoolean("epdm.debug.printsql");
    }

    private DebugLogUtil() {
    }
}
