// Stand-in for the platform's base row: values by column of a RowMeta, converted on read.
package kd.bos.algo.dataset;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {
    protected final RowMeta meta;
    protected final Object[] values;

    protected AbstractRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Row persist() {
        return new AbstractRow(meta, values.clone()) {
        };
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
