/*
 * Execution step codes for the record's step field; collect is the only step defined.
 */
package kd.epm.epdm.business.di.enums;

/**
 * 执行记录的执行步骤（step）
 */
public enum ExecuteOperationEnum {
    ACTION_COLLECT("collect");

    private final String value;

    ExecuteOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
