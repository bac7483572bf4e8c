// Stand-in for the platform's data-set row.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);
}
