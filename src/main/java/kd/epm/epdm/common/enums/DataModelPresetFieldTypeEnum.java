package kd.epm.epdm.common.enums;

/**
 * 预置逻辑表字段分类，name() 即 epdm_dm_preset.type 的存储值
 */
public enum DataModelPresetFieldTypeEnum {
    /** 表头 */
    Title,
    /** 分录行 */
    Line,
    /** 表尾 */
    IT
}
