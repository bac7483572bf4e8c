/*
 * Carries one output row: an insertion-ordered map from dimension to value, so iteration follows
 * the order of setProperty calls, plus a separate measure value.
 */
package kd.epm.epdm.business.di.ctx;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 待输出的一行：维度到值的属性，及多维度量值
 */
public class ValueItem implements IValueItem, Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> properties = new LinkedHashMap<>();
    private Object value;

    public void setProperty(String key, Object val) {
        // Setting an existing key replaces its value but keeps its original position in the order.
        properties.put(key, val);
    }

    /** 返回内部属性表本身 */
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
