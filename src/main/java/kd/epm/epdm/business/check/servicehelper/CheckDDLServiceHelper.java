/*
 * Calls this app's own data model microservice, and supplies the default database connection and
 * route for reconciliation models.
 */
package kd.epm.epdm.business.check.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;

/**
 * 对账模型的数据模型服务调用及默认连接、路由
 */
public class CheckDDLServiceHelper {

    /**
     * 调用本应用(epm/epdm)的数据模型微服务
     */
    @SuppressWarnings("unchecked")
    public static <T> EPDMDataResponse<T> invokeEPDMDataBizService(String serviceName, String method, Object... args) {
        // The cast to EPDMDataResponse is checked at runtime but T is not, so a wrong T surfaces
        // only where the caller reads the data.
        return (EPDMDataResponse<T>) DispatchServiceHelper.invokeBizService("epm", "epdm", serviceName, method, args);
    }

    /**
     * 默认数据库连接：本应用的自身库连接
     */
    public static DynamicObject getDefaultLink() {
        DynamicObject link = EPDMConstant.getSelfLink(false);
        // Throws a business error instead of returning null when the self link is missing.
        if (link == null) {
            throw new KDBizException(ResManager.loadKDString("未找到默认数据库连接。", "CheckDDLServiceHelper_1", "epm-epml-business", new Object[0]));
        }
        return link;
    }

    public static String getDefaultDBRounte() {
        return EPDMConstant.getDBRoute().getRouteKey();
    }
}
