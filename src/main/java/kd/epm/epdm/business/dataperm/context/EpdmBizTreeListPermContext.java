/*
 * Builds the permission context for tree-list pages of one business number, scoped to the EPM root
 * model. Its admin check and auth-set cache come from the EPDM helpers instead of the parent's
 * defaults.
 */
package kd.epm.epdm.business.dataperm.context;

import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.funcPerm.EpdmFuncPermHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class EpdmBizTreeListPermContext extends BizTreeListPermContext {

    public EpdmBizTreeListPermContext(String bizNum,DataPermTypeEnum dataPermType) {
        super(EpdmDataModelCacheHelper.EPM_ROOT_ID, bizNum , dataPermType);
    }

    @Override
    public boolean isAdmin() {
        return EpdmFuncPermHelper.hasEpdmAdminPerm();
    }

    @Override
    public AuthSetBeanCache getAuthSetCache() {
        return EpdmDataModelCacheHelper.get().getAuthSet();
    }

    public void setDefaultHandler(String cataLogFormId, String listFormId) {
        // Binds a catalog bill-list handler built from the catalog form id and the list form id.
        setHandler(new EpdmBizCataLogBillListPermHandler<>(cataLogFormId, listFormId));
    }

}
