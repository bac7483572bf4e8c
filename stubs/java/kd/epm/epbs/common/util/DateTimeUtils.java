// Stand-in for the base-services module's date formatting and parsing.
package kd.epm.epbs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {
    private static final String DEFAULT = "yyyy-MM-dd HH:mm:ss";
    private static final String[] PATTERNS = {DEFAULT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};

    public static String format(Date date) {
        return format(date, DEFAULT);
    }

    public static String format(Date date, String pattern) {
        return format(date, pattern, null, null);
    }

    public static String format(Date date, String pattern, TimeZone zone, Locale locale) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern == null ? DEFAULT : pattern, locale == null ? Locale.getDefault() : locale);
        if (zone != null) {
            f.setTimeZone(zone);
        }
        return f.format(date);
    }

    /** Date of text in one of the usual patterns, the longest first; null for blank text. */
    public static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String p : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            try {
                return f.parse(text.trim());
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("Unparseable date: " + text);
    }
}
