// Stand-in for the base-services module's standard operation-log messages.
package kd.epm.epbs.common.util;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationMsgUtil {
    private static final String PROJECT = "epm-epbs-common";

    public static MultiLangEnumBridge getException(String msg) {
        return new MultiLangEnumBridge("操作异常：%s", "OperationMsgUtil_1", PROJECT, new Object[]{msg});
    }

    public static MultiLangEnumBridge getDeleteSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码为%s的数据删除成功。", "OperationMsgUtil_2", PROJECT, new Object[]{number});
    }

    public static MultiLangEnumBridge getDeleteFailWithNumber(String number) {
        return new MultiLangEnumBridge("编码为%s的数据删除失败。", "OperationMsgUtil_3", PROJECT, new Object[]{number});
    }
}
