/*
 * Assembles schemes for non-table targets, with all behaviour inherited from the abstract base.
 */
package kd.epm.epdm.business.etl.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多维、分录等非表目标的集成方案拼装，按目标应用取目标类型
 */
public class DISchemeBoMultiDsService extends AbstractDISchemeBoService {

    public DISchemeBoMultiDsService(DynamicObject etlTaskInfo) {
        super(etlTaskInfo);
    }
}
