// Stand-in for the base-services module's preset dimension types of a model.
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum DimTypeEnum {
    Account("科目"),
    Entity("组织"),
    Year("财年"),
    Period("期间");

    private final String name;

    DimTypeEnum(String name) {
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return new MultiLangEnumBridge(name, "DimTypeEnum_" + name(), "epm-epbs-common");
    }
}
