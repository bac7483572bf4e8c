/*
 * Operation types written to the operation log. Each type supplies a stable code and a
 * multilingual name through the shared IOperationTypeInfo contract.
 */
package kd.epm.epdm.common.enums;

import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 数据平台的操作类型（写操作日志用）
 */
public enum OperationTypeEnum implements IOperationTypeInfo {
    /** 同步结构 */
    SYNC_STRUCT("syncstruct", "同步结构"),
    /** 数据采集 */
    COLLECT_ETL("collectetl", "数据采集");

    private final String number;
    private final String name;

    OperationTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public MultiLangEnumBridge getName() {
        // A new bridge object is created on every call. Its resource key is built from the code,
        // for example "OperationTypeEnum_syncstruct".
        return new MultiLangEnumBridge(name, "OperationTypeEnum_" + number, "epm-epml-common");
    }
}
