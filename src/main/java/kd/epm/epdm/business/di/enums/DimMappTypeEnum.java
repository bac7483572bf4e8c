/*
 * Mapping type codes "1" to "6" as stored in the mapping entry's mappedtype field; getCode returns
 * the stored string.
 */
package kd.epm.epdm.business.di.enums;

/**
 * 维度映射类型（映射分录 mappedtype）
 */
public enum DimMappTypeEnum {
    SIMPLE("1"),
    EXDEND("2"),
    MEASURE("3"),
    COMBO("4"),
    SPECIAL("5"),
    TARGET_DEFAULT("6");

    private final String code;

    DimMappTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
