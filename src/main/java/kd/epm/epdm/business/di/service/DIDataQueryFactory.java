/*
 * Returns a new DIDataQueryService for every known product and null otherwise, so callers have to
 * check the result for null.
 */
package kd.epm.epdm.business.di.service;

import kd.epm.epdm.business.di.enums.IntegrateProductEnum;

/**
 * 集成数据查询服务工厂
 */
public class DIDataQueryFactory {

    private DIDataQueryFactory() {
    }

    /** 各集成产品的转换表结构相同，共用一个查询服务；未知产品返回 null */
    public static IDIDataQueryService getDataQueryService(String productNumber) {
        return IntegrateProductEnum.getEnumByNumber(productNumber) == null ? null : new DIDataQueryService();
    }
}
