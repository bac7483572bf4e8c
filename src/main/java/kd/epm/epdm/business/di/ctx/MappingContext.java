/*
 * Picks the integration service class for a scheme from its targtype field so the caller can
 * instantiate it by reflection. Exactly one class is returned per supported type; types 2, 3 and 4
 * share one service, and every other type is rejected with an exception.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.business.di.exception.InValidateParamIntegrateException;
import kd.epm.epdm.business.di.service.AbstractDIIntegrateService;
import kd.epm.epdm.business.di.service.DIExIntegrationService;
import kd.epm.epdm.business.di.service.DIIntegrationService;
import kd.epm.epdm.business.di.service.DITableIntegrationService;

/**
 * 方案的集成服务，按方案的目标类型（targtype）选择：1 多维，2 合并业务模型、3 扩展多维、4 关系模型，5 表；分录目标没有输出，不支持
 */
public class MappingContext {
    private final DynamicObject scheme;

    public MappingContext(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService() {
        String targtype = scheme.getString("targtype");
        // A null targtype becomes the empty string, because a switch on a null String throws
        // NullPointerException; it then falls to default like any other unknown code.
        switch (targtype == null ? "" : targtype) {
            case "1":
                return Collections.singletonList(DIIntegrationService.class);
            case "2":
            case "3":
            case "4":
                return Collections.singletonList(DIExIntegrationService.class);
            case "5":
                return Collections.singletonList(DITableIntegrationService.class);
            default:
                // For example targtype 6 fails with "no integrate service for target type 6 of
                // scheme " followed by the scheme number.
                throw new InValidateParamIntegrateException("no integrate service for target type " + targtype + " of scheme " + scheme.getString("number"));
        }
    }
}
