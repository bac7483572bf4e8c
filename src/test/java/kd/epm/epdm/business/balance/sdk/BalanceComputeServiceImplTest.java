/*
 * Calls the balance compute service the way an outside caller does, through DispatchServiceHelper
 * with app, cloud, service name and method, and checks the EpmResult each call returns. execute
 * starts a job and answers its task id. queryTask is polled with that id until the job is done,
 * and queryLogs then lists the log rows of the plan. The failure case checks that bad requests get
 * code 500 and a message.
 */
package kd.epm.epdm.business.balance.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epdm.business.balance.BalancePlanTaskResult;
import kd.epm.epdm.business.balance.Seed;
import kd.sdk.epm.epml.balance.bean.BComputeLogParam;
import kd.sdk.epm.epml.balance.bean.BComputeParam;
import kd.sdk.epm.service.EpmResult;

class BalanceComputeServiceImplTest {

    @BeforeEach
    void seed() {
        DB.reset();
        Seed.balanceBase();
    }

    private static <T> EpmResult<T> call(String method, Object arg) {
        // T is inferred from the assignment at each call site, so a wrong type shows only when the
        // data is used.
        return DispatchServiceHelper.invokeBizService("epm", "epdm", "IBalanceComputeService", method, arg);
    }

    @Test
    void executesAPlanAndAnswersItsTaskAndLogs() throws InterruptedException {
        long planId = Seed.plan("P1", 11L, 12L);
        BComputeParam param = new BComputeParam();
        param.setPlanIds(Collections.singletonList(planId));
        param.setPeriodNumbers(Collections.singletonList("202402"));
        EpmResult<Map<String, Object>> started = call("execute", param);
        assertEquals(200, started.getCode());
        String taskId = (String) started.getData().get("taskId");

        Map<String, Object> task = null;
        // Unlike the job test, the task is queried again on each pass, up to 200 times 50 ms.
        for (int i = 0; i < 200; i++) {
            task = DispatchServiceHelper.<EpmResult<Map<String, Object>>>invokeBizService("epm", "epdm", "IBalanceComputeService", "queryTask", taskId).getData();
            if (Boolean.TRUE.equals(task.get("done"))) {
                break;
            }
            Thread.sleep(50);
        }
        assertEquals(true, task.get("done"));
        // A successful task carries no message.
        assertNull(task.get("message"));
        BalancePlanTaskResult result = ((Map<Long, BalancePlanTaskResult>) task.get("result")).get(planId);
        assertTrue(result.isSuccess());

        BComputeLogParam logParam = new BComputeLogParam();
        logParam.setPlanId(planId);
        EpmResult<List<Map<String, Object>>> logs = call("queryLogs", logParam);
        assertEquals(200, logs.getCode());
        // Two logs, one per org in 202402, each tagged with the task id answered by execute.
        assertEquals(2, logs.getData().size());
        Map<String, Object> log = logs.getData().get(0);
        assertEquals(taskId, log.get("taskid"));
        assertEquals("P1", log.get("plannumber"));
        assertEquals("202402", log.get("period"));
        assertEquals("C", log.get("status"));
        // Each org has one account in 202402 (O1 1001, O2 2001), hence one row per log.
        assertEquals(1, log.get("rowcount"));
    }

    @Test
    void answers500ForARequestThatFails() {
        // A param without plan ids is refused before any job starts.
        EpmResult<Map<String, Object>> noPlan = call("execute", new BComputeParam());
        assertEquals(500, noPlan.getCode());
        assertEquals("请指定余额计算方案。", noPlan.getMessage());

        BComputeParam unknownPeriod = new BComputeParam();
        // The plan exists but no bd_period numbered 209901 was saved, so the period check gives
        // the message.
        unknownPeriod.setPlanIds(Collections.singletonList(Seed.plan("P2", 11L)));
        unknownPeriod.setPeriodNumbers(Collections.singletonList("209901"));
        assertEquals("期间209901不存在。", call("execute", unknownPeriod).getMessage());
    }
}
