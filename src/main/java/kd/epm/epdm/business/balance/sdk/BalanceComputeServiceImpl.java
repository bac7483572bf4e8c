/*
 * Exposes balance computation as an SDK service. Each request bean is turned into a map through a
 * JSON round trip and handed to BalanceComputeHelper, and results are wrapped in EpmResult with
 * code 200. execute and queryLogs turn any exception into code 500 with its message and no data,
 * while queryTask lets exceptions propagate.
 */
package kd.epm.epdm.business.balance.sdk;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.balance.BalanceComputeHelper;
import kd.sdk.epm.epml.balance.bean.BComputeLogParam;
import kd.sdk.epm.epml.balance.bean.BComputeParam;
import kd.sdk.epm.epml.balance.service.IBalanceComputeService;
import kd.sdk.epm.service.EpmResult;

public class BalanceComputeServiceImpl implements IBalanceComputeService {

    private static final Log log = LogFactory.getLog(BalanceComputeServiceImpl.class);

    @Override
    public EpmResult<Map<String, Object>> execute(BComputeParam param) {
        try {
            Map<String, Object> result = BalanceComputeHelper.executePlan(JSONUtils.parse(JSONUtils.toJson(param), Map.class));
            return new EpmResult<>(200, result);
        } catch (Exception e) {
            log.error("execute error", e);
            return new EpmResult(500, e.getMessage(), null);
        }
    }

    @Override
    public EpmResult<Map<String, Object>> queryTask(String taskId) {
        return new EpmResult<>(200, BalanceComputeHelper.queryPlanTask(taskId));
    }

    @Override
    public EpmResult<List<Map<String, Object>>> queryLogs(BComputeLogParam param) {
        try {
            Map<String, Object> result = BalanceComputeHelper.queryLogs(JSONUtils.parse(JSONUtils.toJson(param), Map.class));
            // Only the "result" entry of the helper's map is returned, cast to a list of row maps.
            return new EpmResult<>(200, (List<Map<String, Object>>)result.get("result"));
        } catch (Exception e) {
            log.error("queryLogs error", e);
            return new EpmResult(500, e.getMessage(), null);
        }
    }
}
