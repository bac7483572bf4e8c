/*
 * Turns a request from an ETL script node into an IntegrateEntity and hands it to
 * DIIntegrateDispatcher2. Batch messages go straight to DIIntegrationNewServiceHelper.
 * submitDITask loads the task by code and builds the entity from its target app and models. It
 * copies the remaining parameters into the entity, then fills the year, period and org ranges from
 * them before dispatching.
 */
package kd.epm.epdm.business.etl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.service.DIIntegrateDispatcher2;
import kd.epm.epdm.business.di.service.DIIntegrationNewServiceHelper;
import kd.epm.epdm.business.di.service.IntegrateEntity;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 采集任务微服务（epm/epdm）：取数流程的脚本节点提交数据集成，集成的分批消息在此执行
 */
public class EtlTaskMsService {

    /** params：number 任务（方案）编码、batchNo 批次号，其余为动态参数；返回执行记录 id */
    public Long submitDITask(Map<String, Object> params) {
        String number = (String) params.get("number");
        DynamicObject task = BusinessDataServiceHelper.loadSingle("epdm_etl_task", "number,apptar,modeltar,bizmodeltarid",
                new QFilter("number", "=", number).toArray());
        if (task == null) {
            throw new KDBizException("ETL task " + number + " not found.");
        }
        DynamicObject model = task.getDynamicObject("modeltar");
        // A task without a target model gets model id 0, which makes fill skip every range, so
        // such tasks submit with empty ranges.
        Long modelId = model == null ? 0L : model.getLong("id");
        Long busModelId = task.getLong("bizmodeltarid");
        String app = task.getString("apptar");
        // The scheme id is left as 0 and the business model code as null; only the scheme code,
        // the task number, is known here.
        IntegrateEntity entity = new IntegrateEntity(Pair.onePair(modelId, model == null ? null : model.getString("number")),
                Pair.onePair(busModelId, null), Pair.onePair(0L, number), app, (String) params.get("batchNo"));
        // A copy, so removing number and batchNo leaves the caller's map unchanged.
        Map<String, Object> dyParams = new HashMap<>(params);
        dyParams.remove("number");
        dyParams.remove("batchNo");
        entity.getCustomParams().put("dyParamValues", dyParams);
        fill(entity.getYear(), dyParams, modelId, busModelId, app, DimTypeEnum.Year);
        fill(entity.getPeriod(), dyParams, modelId, busModelId, app, DimTypeEnum.Period);
        fill(entity.getOrg(), dyParams, modelId, busModelId, app, DimTypeEnum.Entity);
        return DIIntegrateDispatcher2.submitTaskDistribute(entity);
    }

    /** 执行一条分批消息 */
    public void exeDIIntegrationBat(String message) {
        DIIntegrationNewServiceHelper.executeBatch(message);
    }

    /** 动态参数以模型的财年、期间、组织维度编码为名时，其值为该维度的成员 */
    private static void fill(Map<String, List<String>> range, Map<String, Object> dyParams, Long modelId, Long busModelId,
                             String app, DimTypeEnum type) {
        if (modelId == 0L) {
            return;
        }
        // Example: if the model's year dimension is FY and dyParams holds FY="A,B", the range gets
        // FY -> [A, B]. A missing, empty or non-string value adds nothing, and pieces are not
        // trimmed.
        for (String dim : DIIntegrationUtil.getDimenNumberByType(modelId, busModelId, app, type)) {
            Object v = dyParams.get(dim);
            if (v instanceof String && !((String) v).isEmpty()) {
                range.put(dim, new ArrayList<>(Arrays.asList(((String) v).split(","))));
            }
        }
    }
}
