// Stand-in for the platform's formula editor helper.
package kd.bos.designer.botp;

public class FormulaEditHelper {
    /** Inserts text into the formula at the cursor; a cursor past the end appends. */
    public static String insertCharacter(String formula, String text, int cursorIndex) {
        String f = formula == null ? "" : formula;
        int at = Math.max(0, Math.min(cursorIndex, f.length()));
        return f.substring(0, at) + text + f.substring(at);
    }
}
