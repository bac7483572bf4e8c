package kd.epm.epdm.business.di.ctx;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.business.di.enums.IntegrateProductEnum;
import kd.epm.epdm.business.di.exception.InValidateParamIntegrateException;
import kd.epm.epdm.business.di.service.AbstractDIIntegrateService;
import kd.epm.epdm.business.di.service.DIExIntegrationService;
import kd.epm.epdm.business.di.service.DITableIntegrationService;

/**
 * 方案的集成服务，按方案的集成产品（issrc）选择
 */
public class MappingContext {
    private final DynamicObject scheme;

    public MappingContext(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService() {
        DynamicObject product = scheme.getDynamicObject("issrc");
        String number = product == null ? null : product.getString("number");
        IntegrateProductEnum src = IntegrateProductEnum.getEnumByNumber(number);
        if (src == IntegrateProductEnum.DITableProduct) {
            return Collections.singletonList(DITableIntegrationService.class);
        }
        if (src == IntegrateProductEnum.DIMIDEXProduct || src == IntegrateProductEnum.DIMIDEXBcmProduct) {
            return Collections.singletonList(DIExIntegrationService.class);
        }
        throw new InValidateParamIntegrateException("no integrate service for product " + number + " of scheme " + scheme.getString("number"));
    }
}
