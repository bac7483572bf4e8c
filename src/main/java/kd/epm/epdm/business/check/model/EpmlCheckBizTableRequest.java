/*
 * Names one physical table to query, with its database route and connection, and passes all three
 * straight to BizTableRequest.
 */
package kd.epm.epdm.business.check.model;

import kd.epm.epbs.business.mservice.BizTableRequest;

/**
 * 对账模型物理表查询请求
 */
public class EpmlCheckBizTableRequest extends BizTableRequest {

    public EpmlCheckBizTableRequest(String tableName, String dbRoute, String link) {
        super(tableName, dbRoute, link);
    }
}
