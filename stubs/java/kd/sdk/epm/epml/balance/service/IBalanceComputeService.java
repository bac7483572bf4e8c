// Stand-in for the SDK's balance computation service interface.
package kd.sdk.epm.epml.balance.service;

import java.util.List;
import java.util.Map;

import kd.sdk.epm.epml.balance.bean.BComputeLogParam;
import kd.sdk.epm.epml.balance.bean.BComputeParam;
import kd.sdk.epm.service.EpmResult;

public interface IBalanceComputeService {
    EpmResult<Map<String, Object>> execute(BComputeParam param);

    EpmResult<Map<String, Object>> queryTask(String taskId);

    EpmResult<List<Map<String, Object>>> queryLogs(BComputeLogParam param);
}
