// Stand-in for the base-services module's dimension of a business domain.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class DimensionBean extends AbstractBean {
    private final DimTypeEnum dimType;

    public DimensionBean(Long id, String number, String name, DimTypeEnum dimType) {
        super(id, number, name);
        this.dimType = dimType;
    }

    public DimTypeEnum getDimType() {
        return dimType;
    }
}
