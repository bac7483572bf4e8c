/*
 * Preset field label codes; DIM stores "2".
 */
package kd.epm.epdm.common.enums;

/**
 * 预置字段标签，value 即 epdm_dm_preset.label 的存储值
 */
public enum DataModelPresetLabelEnum {
    /** 维度 */
    DIM("2");

    private final String value;

    DataModelPresetLabelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
