// Stand-in for the base-services module's ad-hoc operation type (number and name).
package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationTypeInfo implements IOperationTypeInfo {
    private final String number;
    private final MultiLangEnumBridge name;

    public OperationTypeInfo(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public MultiLangEnumBridge getName() {
        return name;
    }
}
