/*
 * Names the data trace source; DI_OUTPUT carries the short code di.
 */
package kd.epm.epdm.business.di.enums;

/**
 * 数据追溯来源
 */
public enum DataTraceSourceEnum {
    DI_OUTPUT("di");

    private final String code;

    DataTraceSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
