/*
 * Builds permission contexts for business data, either for the EPM root id or for a given scene id
 * and business object number, together with a permission type.
 */
package kd.epm.epdm.business.dataperm.context;

import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * 业务数据权限上下文：按场景（无场景时为EPM根）取权限
 */
public class EpmlPermContext extends EpbsPermContext {

    public EpmlPermContext(DataPermTypeEnum dataPermType) {
        super(EpdmDataModelCacheHelper.EPM_ROOT_ID, dataPermType);
    }

    /**
     * Passes the scene, business number and permission type unchanged to the base context.
     */
    public EpmlPermContext(Long sceneId, String bizNum, DataPermTypeEnum dataPermType) {
        super(sceneId, bizNum, dataPermType);
    }
}
