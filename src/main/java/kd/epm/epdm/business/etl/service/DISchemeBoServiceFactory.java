/*
 * Chooses the scheme assembly service for a collection task. Table targets get the table service,
 * and every other task gets the multi-target one.
 */
package kd.epm.epdm.business.etl.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

/**
 * 按采集任务的目标类型选择集成方案拼装服务
 */
public class DISchemeBoServiceFactory {

    private DISchemeBoServiceFactory() {
    }

    public static AbstractDISchemeBoService getDISchemeBoService(DynamicObject etlTaskInfo) {
        // Builds a new service on each call, bound to the given task.
        if (EPDMETLTaskHelper.isTableTarget(etlTaskInfo)) {
            return new DISchemeBoTableService(etlTaskInfo);
        }
        return new DISchemeBoMultiDsService(etlTaskInfo);
    }
}
