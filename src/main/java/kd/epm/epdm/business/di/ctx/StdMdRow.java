/*
 * Wraps a map as a source row with case-insensitive keys: put lower-cases the key on write and get
 * lower-cases it on read.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.Map;

/**
 * 标准源数据行，键为小写字段名，按键的小写取值
 */
public class StdMdRow implements IRow {
    private final Map<String, Object> data;

    public StdMdRow(Map<String, Object> data) {
        this.data = data;
    }

    public void put(String key, Object value) {
        data.put(key.toLowerCase(), value);
    }

    @Override
    public Object get(String key) {
        // A null key returns null instead of failing in toLowerCase; keys already in the map
        // passed to the constructor are not lower-cased, so they are found only if they are lower
        // case already.
        return key == null ? null : data.get(key.toLowerCase());
    }
}
