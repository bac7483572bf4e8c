/*
 * Target types of a collection task. Each constant carries the lowercase code stored for the
 * task's target type; for example, VOUCHER stores "voucher".
 */
package kd.epm.epdm.common.enums;

/**
 * 采集任务目标类型，number 即 epdm_etl_task.tartype 的存储值
 */
public enum ETLTargetTypeEnum {
    /** 多维数据源 */
    MULTIDS("multids"),
    /** 合并扩展模型 */
    BCMEXT("bcmext"),
    /** 凭证 */
    VOUCHER("voucher"),
    /** 余额 */
    BALANCE("balance"),
    /** 现金流量 */
    CASHFLOW("cashflow"),
    /** 多维数据表 */
    MDDATA("mddata"),
    /** 其他逻辑表 */
    OTHER("other"),
    /** 分录 */
    ENTRIES("entries");

    private final String number;

    ETLTargetTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
