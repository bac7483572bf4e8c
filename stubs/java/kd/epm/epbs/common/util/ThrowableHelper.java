// Stand-in for the base-services module's exception text helper.
package kd.epm.epbs.common.util;

public class ThrowableHelper {

    /** Root cause "class: message" followed by at most lines of its stack frames. */
    public static String generateFirstThreadCauseMessageInfo(Throwable e, int lines) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder sb = new StringBuilder(root.toString());
        StackTraceElement[] trace = root.getStackTrace();
        for (int i = 0; i < trace.length && i < lines; i++) {
            sb.append("\n\tat ").append(trace[i]);
        }
        return sb.toString();
    }
}
