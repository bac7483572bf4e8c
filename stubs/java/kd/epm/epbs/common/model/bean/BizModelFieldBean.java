// Stand-in for the base-services module's dimension, field or measure of a business model.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

public class BizModelFieldBean extends AbstractBean implements IBizModelDim {
    private final MDDimTypeEnum mdDimType;
    private final BizModelErDataTypeEnum dataType;
    private final boolean fromDomain;
    private final boolean metric;

    public BizModelFieldBean(Long id, String number, String name, MDDimTypeEnum mdDimType,
                             BizModelErDataTypeEnum dataType, boolean fromDomain, boolean metric) {
        super(id, number, name);
        this.mdDimType = mdDimType;
        this.dataType = dataType;
        this.fromDomain = fromDomain;
        this.metric = metric;
    }

    @Override
    public MDDimTypeEnum getMdDimType() {
        return mdDimType;
    }

    @Override
    public BizModelErDataTypeEnum getDataType() {
        return dataType;
    }

    @Override
    public boolean isFromDomain() {
        return fromDomain;
    }

    public boolean isMetric() {
        return metric;
    }
}
