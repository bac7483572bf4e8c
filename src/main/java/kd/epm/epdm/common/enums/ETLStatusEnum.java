/*
 * Status codes for collection tasks. Numeric codes "1" to "6" cover the task lifecycle, and "S",
 * "F" and "S1" are run states from the integration service. Lookups go from the stored code to the
 * constant, or straight to its localized name.
 */
package kd.epm.epdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 采集任务状态（status）及运行状态码（state）
 */
public enum ETLStatusEnum {
    Deployed("1", "已部署"),
    ToBeRunning("2", "待运行"),
    Running("3", "运行中"),
    RUN_COMPLETE("4", "运行完成"),
    Error("5", "运行异常"),
    Stopped("6", "已停止"),
    /** 集成服务运行成功 */
    RUN_S("S", "成功"),
    /** 集成服务运行失败 */
    RUN_F("F", "失败"),
    /** 集成服务已完成，数据集成待执行 */
    RUN_S1("S1", "集成中");

    private final String number;
    private final String name;

    ETLStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The resource key is built from the code, for example "ETLStatusEnum_S1" for RUN_S1.
        return ResManager.loadKDString(name, "ETLStatusEnum_" + number, "epm-epml-common");
    }

    public static ETLStatusEnum getByNumber(String number) {
        for (ETLStatusEnum e : values()) {
            // Comparison is on the constant's own code, which is never null, so a null argument
            // finds nothing and returns null.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static String getName(String number) {
        ETLStatusEnum e = getByNumber(number);
        // Falls back to the code itself, so an unknown "9" is shown as "9" and null stays null.
        return e == null ? number : e.getName();
    }
}
