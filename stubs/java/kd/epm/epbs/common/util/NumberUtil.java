// Stand-in for the base-services module's number utilities.
package kd.epm.epbs.common.util;

import java.math.BigDecimal;

public class NumberUtil {

    /** Whether the text is a plain decimal number, such as 12, -3 or 4.50. */
    public static boolean isNumber(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
