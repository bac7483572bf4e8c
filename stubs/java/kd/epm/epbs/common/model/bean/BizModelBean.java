// Stand-in for the base-services module's business model of a model: kind, domain, data model and dimensions.
package kd.epm.epbs.common.model.bean;

import java.util.Map;

import kd.epm.epbs.common.enums.model.BizModelTypeEnum;

public class BizModelBean extends AbstractBizModelBean {
    private final String type;
    private final boolean extModel;
    private final Long domainId;
    private final Long dataModelId;

    public BizModelBean(Long id, String number, String name, String type, boolean extModel, Long domainId, Long dataModelId) {
        super(id, number, name);
        this.type = type;
        this.extModel = extModel;
        this.domainId = domainId;
        this.dataModelId = dataModelId;
    }

    public void addDim(IBizModelDim dim) {
        dims.put(dim.getNumber(), dim);
    }

    public Map<String, IBizModelDim> getBizModelDimMap() {
        return dims;
    }

    /** A multi-dimensional model that is no extension model. */
    public boolean isMultiAndNotExtModel() {
        return BizModelTypeEnum.MUITL.getValue().equals(type) && !extModel;
    }

    public Long getBizModelDomainId() {
        return domainId;
    }

    public Long getDataModelId() {
        return dataModelId;
    }
}
