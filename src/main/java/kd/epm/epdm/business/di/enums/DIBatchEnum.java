/*
 * Batch status codes stored as strings; executeBatch writes FAIL's code when a batch throws.
 */
package kd.epm.epdm.business.di.enums;

/**
 * 分批处理状态（epdm_dibatchstatus.status）
 */
public enum DIBatchEnum {
    START("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String code;

    DIBatchEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
