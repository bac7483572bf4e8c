// Stand-in for the base-services module's comparison helpers of stored relation data.
package kd.epm.epbs.business.relation.storage.filter;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

public class DataCompareUtils {

    /** Converts a text value to the Java type of the given data type; the text itself for text types or no type. */
    public static Object trans2GivenDataType(String value, BizModelErDataTypeEnum dataType) {
        if (value == null || dataType == null) {
            return value;
        }
        String text = value.trim();
        switch (dataType) {
            case NUMBER:
            case CURRENCY:
            case RATIO:
                return new BigDecimal(text);
            case INTEGER:
                return Integer.valueOf(text);
            case LONG:
                return Long.valueOf(text);
            case DATETIME:
                try {
                    String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
                    return new Timestamp(new SimpleDateFormat(pattern).parse(text).getTime());
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            default:
                return value;
        }
    }
}
