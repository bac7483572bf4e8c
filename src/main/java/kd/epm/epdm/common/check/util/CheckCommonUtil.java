/*
 * Static helpers for check code: converting loose values to BigDecimal, and feeding a collection
 * to a consumer in bounded batches.
 */
package kd.epm.epdm.common.check.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class CheckCommonUtil {

    /**
     * 转为BigDecimal，空值返回null
     */
    public static BigDecimal convertToBigDecimal(Object value) {
        // A Number goes through toString, so a double 0.1 becomes 0.1 rather than its binary
        // expansion.
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String s = value.toString().trim();
        // Any other non-numeric text throws NumberFormatException.
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /**
     * 按最大数量分批消费，空集合也消费一次
     */
    public static void batchConsumeInByMaxSize(Collection<?> items, int maxSize, Consumer<Collection<?>> consumer) {
        if (items == null || items.isEmpty()) {
            consumer.accept(Collections.emptyList());
            return;
        }
        // Five items with maxSize 2 give batches of 2, 2 and 1, each a new list. A negative
        // maxSize makes the capacity negative and throws.
        List<Object> batch = new ArrayList<>(Math.min(items.size(), maxSize));
        for (Object item : items) {
            batch.add(item);
            if (batch.size() >= maxSize) {
                consumer.accept(batch);
                batch = new ArrayList<>(Math.min(items.size(), maxSize));
            }
        }
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }
}
