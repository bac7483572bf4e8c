/*
 * Immutable, serializable description of one model field: its key, a localized display text, a
 * data type and a label.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 模型字段：字段名、显示名、数据类型、维度标签
 */
public class Field implements Serializable {

    private final String field;
    private final ILocaleString content;
    private final String dataType;
    /**
     * CmEbCheckMsServiceImpl sets this to the dimension type, or to "1" when that type is empty.
     */
    private final String label;

    public Field(String field, ILocaleString content, String dataType, String label) {
        this.field = field;
        this.content = content;
        this.dataType = dataType;
        this.label = label;
    }

    public String getField() {
        return field;
    }

    public ILocaleString getContent() {
        return content;
    }

    public String getDataType() {
        return dataType;
    }

    public String getLabel() {
        return label;
    }
}
