/*
 * Maps each system field of a check report to its column name, read through getField.
 */
package kd.epm.epdm.common.check.enums;

/**
 * 对账报表的系统字段
 */
public enum BaseDataFieldEnum {
    /** 分组键 */
    SYSTEM_FIELD_FGROUPKEY("fgroupkey");

    private final String field;

    BaseDataFieldEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
