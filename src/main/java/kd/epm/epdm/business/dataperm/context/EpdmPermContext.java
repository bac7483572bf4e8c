/*
 * Permission context fixed to the EPM root model with read-write permission type. Its admin check
 * uses EPDM admin function permission instead of the parent's rule.
 */
package kd.epm.epdm.business.dataperm.context;

import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.funcPerm.EpdmFuncPermHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class EpdmPermContext extends EpbsPermContext {

    public EpdmPermContext() {
        super(EpdmDataModelCacheHelper.EPM_ROOT_ID,DataPermTypeEnum.READ_WRITE);
    }

    @Override
    public boolean isAdmin() {
        return EpdmFuncPermHelper.hasEpdmAdminPerm();
    }
}
