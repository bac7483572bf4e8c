/*
 * Tests the real-time balance compute job end to end. Each test saves a plan over the seeded orgs
 * and dispatches the handler through JobClient with contexts for period 202402. It then reads the
 * plan's result out of the task's custom data and checks the rows left in epdm_balance and
 * epdm_balancelog. run returns a TaskInfo that await polls and result unpacks, and a single task
 * id links the three. The cases cover a successful run and its rerun, a plan naming an org that
 * was never saved, and a run blocked on the plan's distributed lock and then stopped.
 */
package kd.epm.epdm.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

class RealTimeJobBalanceComputePlanHandlerTest {

    @BeforeEach
    void seed() {
        // Resetting before seeding gives every test the same data, since balances() reads the
        // whole table and any leftover row would break the size checks.
        DB.reset();
        Seed.balanceBase();
    }

    /** The host's scheduler runs the task with the plan's contexts for a period, packed by RealTimeJobBuilder. */
    static TaskInfo run(long planId, boolean start) throws InterruptedException {
        Map<String, Object> params = new HashMap<>();
        // The same 7 is passed to createContexts as its first argument.
        params.put("progress", 7L);
        // One plan and the single period 202402, so a plan over two orgs yields two org-periods.
        RealTimeJobBuilder.putContext(params, BalanceComputeHelper.createContexts(7L, Collections.singletonList(planId), Collections.singletonList("202402")));
        String taskId = JobClient.dispatch(RealTimeJobBalanceComputePlanHandler.class.getName(), null, params);
        // With start false the task comes back at once, still running, which the lock test needs
        // in order to see it blocked.
        return start ? await(taskId) : JobClient.queryTask(taskId);
    }

    static TaskInfo await(String taskId) throws InterruptedException {
        TaskInfo task = JobClient.queryTask(taskId);
        // The same TaskInfo instance is polled, up to 200 waits of 50 ms (about 10 seconds),
        // before the assertion below fails the test.
        for (int i = 0; i < 200 && !task.isDone(); i++) {
            Thread.sleep(50);
        }
        assertTrue(task.isDone());
        return task;
    }

    static BalancePlanTaskResult result(TaskInfo task, long planId) {
        // The "result" entry is a map from plan id to its result; a plan the job never reached
        // gives null.
        return ((Map<Long, BalancePlanTaskResult>) task.getTask().getCustomData().get("result")).get(planId);
    }

    private static Map<String, DynamicObject> balances() {
        // Keys are entity/account, and toMap throws on a duplicate key, so two rows for the same
        // org and account fail the test instead of being counted.
        return QueryServiceHelper.query("epdm_balance", "entity,period,account,currencystr,basecurrencystr,currency,sourcetype,"
                + "beginori,debitori,creditori,endori,endlocal", null).stream()
                .collect(Collectors.toMap(b -> b.getString("entity") + "/" + b.getString("account"), b -> b));
    }

    @Test
    void computesTheBalancesOfThePlanOrgs() throws InterruptedException {
        long planId = Seed.plan("P1", 11L, 12L);
        TaskInfo task = run(planId, true);

        BalancePlanTaskResult result = result(task, planId);
        assertTrue(result.isSuccess());
        // Two org-periods: O1 and O2, both in 202402.
        assertEquals(2, result.getFinish());
        assertEquals("计算完成，共2个组织期间。", result.getMessage());
        assertTrue(task.getTask().getProgressDesc().contains("plan P1"));
        Map<String, DynamicObject> balances = balances();
        assertEquals(2, balances.size());
        DynamicObject o1 = balances.get("O1/1001");
        assertEquals("202402", o1.getString("period"));
        assertEquals("compute", o1.getString("sourcetype"));
        assertEquals(41L, o1.getLong("currency"));
        // Opening 100 comes from O1's 202401 debit; closing 130 = 100 + 50 − 20, and the 202403
        // debit of 7 is left out.
        assertEquals(0, new BigDecimal(100).compareTo(o1.getBigDecimal("beginori")));
        assertEquals(0, new BigDecimal(130).compareTo(o1.getBigDecimal("endori")));
        DynamicObject o2 = balances.get("O2/2001");
        assertEquals("USD", o2.getString("currencystr"));
        assertEquals("CNY", o2.getString("basecurrencystr"));
        // O2 has only a 30 credit in 202402, so local closing = 0 + 0 − 30 = −30.
        assertEquals(0, new BigDecimal(30).compareTo(o2.getBigDecimal("creditori")));
        assertEquals(0, new BigDecimal(-30).compareTo(o2.getBigDecimal("endlocal")));
        // One log row per org-period, both with status C.
        assertEquals(Arrays.asList("C", "C"), QueryServiceHelper.query("epdm_balancelog", "status", null).stream()
                .map(l -> l.getString("status")).collect(Collectors.toList()));

        // a second run replaces the rows it computed before
        run(planId, true);
        // Still two rows, and balances() would throw on a duplicate key, so the rerun replaced its
        // rows rather than adding to them.
        assertEquals(2, balances().size());
    }

    @Test
    void refusesAPlanWithAnOrgThatIsGone() throws InterruptedException {
        // Org 99 was never saved, so the whole plan is refused and no balance is written even for
        // org 11.
        long planId = Seed.plan("P2", 11L, 99L);
        BalancePlanTaskResult result = result(run(planId, true), planId);
        assertFalse(result.isSuccess());
        assertEquals("组织99不存在。", result.getMessage());
        assertTrue(balances().isEmpty());
    }

    @Test
    void waitsForTheLockOfAPlanAndStops() throws InterruptedException {
        long planId = Seed.plan("P3", 11L, 12L);
        TaskInfo task;
        // The test takes the lock the handler uses for this plan, so the handler has to wait for
        // it.
        try (DLock lock = DLock.create("epdm.balanceplan." + planId)) {
            lock.lock();
            task = run(planId, false);
            // After 300 ms the task is still not done, which shows it waits on the lock rather
            // than failing.
            Thread.sleep(300);
            assertFalse(task.isDone());
            // The stop is sent while the lock is still held; the lock is released only when the
            // try block closes.
            JobClient.stop(task.getId());
        }
        await(task.getId());
        BalancePlanTaskResult result = result(task, planId);
        assertFalse(result.isSuccess());
        // The stopped task reports 0 of 2 org-periods finished and writes no balances.
        assertEquals("已完成0/2个组织期间。", result.getMessage());
        assertTrue(balances().isEmpty());
    }
}
