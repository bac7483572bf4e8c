/*
 * Immutable, serializable pair of one target dimension key and the single member value written to
 * it; both are fixed at construction.
 */
package kd.epm.epdm.business.di.ctx;

import java.io.Serializable;

/**
 * 映射规则的一个目标：目标维度及成员，"*" 表示取源值，IGNORE 表示忽略
 */
public class DIMappedRowTar implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final String value;

    public DIMappedRowTar(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
