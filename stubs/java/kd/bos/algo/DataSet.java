// Stand-in for the platform's data set: rows held in memory, read once from the start.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.dataset.AbstractRow;

public class DataSet implements java.util.Iterator<Row>, AutoCloseable {
    protected final RowMeta meta;
    protected final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new AbstractRow(meta, rows.get(pos++)) {
        };
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        // Closing here only moves the read position past the last row, so later reads find
        // nothing, while the platform's data set also releases whatever holds its rows.
        pos = rows.size();
    }

    private List<Object[]> rest() {
        List<Object[]> list = new ArrayList<>(rows.subList(pos, rows.size()));
        close();
        return list;
    }

    public DataSet union(DataSet... others) {
        List<Object[]> list = rest();
        for (DataSet d : others) {
            list.addAll(d.rest());
        }
        return new DataSet(meta, list);
    }

    public DataSet range(int start, int length) {
        List<Object[]> list = rest();
        return new DataSet(meta, new ArrayList<>(list.subList(Math.min(start, list.size()), Math.min(start + length, list.size()))));
    }

    /** Sorts by "field [asc|desc]" items; nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            String[] t = f.trim().split("\\s+");
            int i = meta.getFieldIndex(t[0]);
            Comparator<Object[]> c = Comparator.comparing(r -> (Comparable) r[i], Comparator.nullsFirst(Comparator.naturalOrder()));
            cmp = cmp.thenComparing(t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? c.reversed() : c);
        }
        List<Object[]> list = rest();
        list.sort(cmp);
        return new DataSet(meta, list);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    List<Object[]> take() {
        return rest();
    }

    static BigDecimal add(BigDecimal sum, Object v) {
        return v == null ? sum : sum.add(v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(Arrays.stream(meta.getFields()).map(Field::getName).toArray()));
        rows.subList(pos, rows.size()).forEach(r -> sb.append('\n').append(Arrays.toString(r)));
        return sb.toString();
    }
}
