// Stand-in for the base-services module's cache of one model (体系): its business models.
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.model.bean.AbstractBizModelBean;

public interface ModelCache {

    AbstractBizModelBean getBizModelById(Long bizModelId);
}
