/*
 * Import mode codes for epdm_etl_task.importmode; only code "1", replace import, is defined.
 */
package kd.epm.epdm.business.di.enums;

/**
 * 导入方式（epdm_etl_task.importmode）
 */
public enum ISImpModeEnum {
    REPLACEIMPORT("1");

    private final String code;

    ISImpModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
