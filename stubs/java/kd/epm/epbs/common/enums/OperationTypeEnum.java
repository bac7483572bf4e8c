// Stand-in for the base-services module's common operation types (for the operation log).
package kd.epm.epbs.common.enums;

import kd.epm.epbs.common.bean.IOperationTypeInfo;

public enum OperationTypeEnum implements IOperationTypeInfo {
    DELETE("delete", "删除");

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
        return new MultiLangEnumBridge(name, "OperationTypeEnum_" + number, "epm-epbs-common");
    }
}
