/*
 * Maps an application type to the reconciliation service that serves it, using one shared instance
 * per implementation, and rejects every other type.
 */
package kd.epm.epdm.business.check.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epdm.business.check.factory.msservice.CmEbCheckMsServiceImpl;
import kd.epm.epdm.business.check.factory.msservice.EmrCheckMsServiceImpl;
import kd.epm.epdm.business.check.factory.msservice.ICheckMsService;

/**
 * 按应用取对账微服务实现
 */
public class CheckCommonFactory {

    /**
     * Created once and handed to every caller, so these implementations must not keep per-call
     * state.
     */
    private static final ICheckMsService EMR_SERVICE = new EmrCheckMsServiceImpl();
    private static final ICheckMsService CM_EB_SERVICE = new CmEbCheckMsServiceImpl();

    public static ICheckMsService getMsService(AppTypeEnum appType) {
        if (appType == AppTypeEnum.EMR) {
            return EMR_SERVICE;
        }
        if (appType == AppTypeEnum.CM || appType == AppTypeEnum.BGMD) {
            return CM_EB_SERVICE;
        }
        // Any other type, null included, throws a business error that names the type.
        throw new KDBizException(String.format(ResManager.loadKDString("应用%s不支持对账服务。", "CheckCommonFactory_1", "epm-epml-business", new Object[0]), appType));
    }
}
