// Stand-in for the base-services module's business domain: its dimensions.
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class BizModelDomainBean extends AbstractBean {
    private final List<DimensionBean> dimensions = new ArrayList<>();

    public BizModelDomainBean(Long id, String number, String name) {
        super(id, number, name);
    }

    public void addDimension(DimensionBean dim) {
        dimensions.add(dim);
    }

    public List<DimensionBean> getDimensionBeans(DimTypeEnum type) {
        return dimensions.stream().filter(d -> d.getDimType() == type).collect(Collectors.toList());
    }
}
