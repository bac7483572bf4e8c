// Stand-in for the platform's grouping of a data set: group fields, then sum/count columns, then finish().
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field, field});
        return this;
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add(new String[]{"count", null, alias});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<Field> fields = new ArrayList<>();
        int[] keys = new int[groupFields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = meta.getFieldIndex(groupFields[i]);
            fields.add(meta.getFields()[keys[i]]);
        }
        for (String[] a : aggregates) {
            fields.add(new Field(a[2], "sum".equals(a[0]) ? DataType.BigDecimalType : DataType.LongType));
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : source.take()) {
            List<Object> key = new ArrayList<>();
            for (int k : keys) {
                key.add(r[k]);
            }
            Object[] g = groups.computeIfAbsent(key, x -> {
                Object[] n = Arrays.copyOf(key.toArray(), fields.size());
                for (int i = 0; i < aggregates.size(); i++) {
                    n[keys.length + i] = "sum".equals(aggregates.get(i)[0]) ? BigDecimal.ZERO : (Object) 0L;
                }
                return n;
            });
            for (int i = 0; i < aggregates.size(); i++) {
                String[] a = aggregates.get(i);
                int at = keys.length + i;
                g[at] = "sum".equals(a[0]) ? DataSet.add((BigDecimal) g[at], r[meta.getFieldIndex(a[1])]) : (Long) g[at] + 1;
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), new ArrayList<>(groups.values()));
    }
}
