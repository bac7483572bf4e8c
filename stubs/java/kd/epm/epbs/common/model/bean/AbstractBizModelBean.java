// Stand-in for the base-services module's business model (data set) with its dimensions by number.
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractBizModelBean extends AbstractBean {
    protected final Map<String, IBizModelDim> dims = new LinkedHashMap<>();

    protected AbstractBizModelBean(Long id, String number, String name) {
        super(id, number, name);
    }

    public Collection<IBaseBizModelDim> getBizModelDimCollection() {
        return new ArrayList<>(dims.values());
    }

    public IBizModelDim getBizModelDim(String number) {
        return dims.get(number);
    }
}
