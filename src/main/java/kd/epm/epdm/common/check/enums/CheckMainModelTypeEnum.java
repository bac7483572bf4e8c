package kd.epm.epdm.common.check.enums;

/**
 * 对账场景下的主模型类型
 */
public enum CheckMainModelTypeEnum {
    /** 凭证 */
    VOURCHER,
    /** 对账明细 */
    CHECKDETAIL,
    /** 对账汇总 */
    CHECKSUM,
    /** 余额 */
    BALANCE,
    /** 抵销 */
    ELIMINATE
}
