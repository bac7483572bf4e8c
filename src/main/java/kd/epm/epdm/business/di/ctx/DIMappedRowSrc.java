/*
 * Immutable, serializable pair of one source key, a field name or $metric$, and the list of values
 * it accepts; both are fixed at construction.
 */
package kd.epm.epdm.business.di.ctx;

import java.io.Serializable;
import java.util.List;

/**
 * 映射规则的一个源条件：源字段（或 $metric$）及其可取值，"*" 表示任意值
 */
public class DIMappedRowSrc implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final List<String> value;

    public DIMappedRowSrc(String key, List<String> value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public List<String> getValue() {
        return value;
    }
}
