// Stand-in for the platform's data-set columns; names are looked up ignoring case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String getFieldName(int i) {
        return fields[i].getName();
    }

    public int getFieldIndex(String name) {
        Integer i = index.get(name.toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("No field " + name + " in data set");
        }
        return i;
    }
}
