/*
 * Runs balance computation as a scheduled or on-demand background task. execute builds the compute
 * contexts for each plan, init sizes the overall and per-plan totals, and executeBalancePlan
 * expands each context into organisations. Those organisations are dispatched with at most
 * orgThreadcount running at once. checkRunningStatus learns of completion by polling a status
 * cache for each dispatched log id, and it also advances the shared finish counter behind progress
 * feedback. The queue, the running set and the counters are instance state shared by these
 * methods, so init must run before any plan executes, and execute reports the per-plan results as
 * custom data when it ends.
 */
package kd.epm.epdm.business.balance;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

public class RealTimeJobBalanceComputePlanHandler extends AbstractTask {

    private static final Log log = LogFactory.getLog(RealTimeJobBalanceComputePlanHandler.class);
    /**
     * Per-plan results keyed by plan id and created in init; the map stays null if setup fails,
     * and execute uses that to decide whether to rethrow.
     */
    Map<Long, BalancePlanTaskResult> resultMap;

    /**
     * total and finish count organisation computations across all plans and feed getCurProgress;
     * progress is the id handed to contexts and results.
     */
    long total;
    long finish;
    long progress;
    //最大同时执行数量
    int orgThreadcount = BalanceComputeHelper.getOrgThreadcount();
    //未执行的组织队列
    Deque<BalanceComputeOrgBean> orgBeanQueue = new ArrayDeque<>();
    //正在执行的组织日志id
    Set<Long> runningOrgLogIds = new HashSet<>(orgThreadcount);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        BalancePlanTaskResult planTaskResult = null;
        try {
            // Only the exact string "true" marks a scheduled run; such a run has no progress id in
            // its parameters, so one is generated and contexts are built from the schedule id
            // instead.
            boolean scheduleTask = Boolean.TRUE.toString().equals(map.get("scheduletask"));
            // Must be assigned before getContext runs, because getContext passes progress to
            // createContexts when idtype is true.
            progress = !scheduleTask ? D.l(map.get("progress")) : ID.genLongId();
            // Locking is on unless lock_plan is exactly "false", so a missing value still locks
            // the plan.
            boolean lockPlan = !Boolean.FALSE.toString().equals(map.get("lock_plan"));
            LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap = !scheduleTask ? getContext(map) :
                    BalanceComputeHelper.getTaskContext(map, progress, getScheduleId());
            init(contextsMap);
            // Plans run in the map's insertion order, and a stop request ends the loop after the
            // current plan.
            for (Map.Entry<Long, List<BalanceComputeContext>> entry : contextsMap.entrySet()) {
                planTaskResult = getPlanResult(entry.getKey());
                if (lockPlan) {
                    BalanceComputeHelper.balancePlanLock(entry.getValue(), (contexts) -> executeBalancePlan((List<BalanceComputeContext>) contexts));
                } else {
                    executeBalancePlan(entry.getValue());
                }
                if (isStop()) {
                    break;
                }
            }
        } catch (Exception e) {
            // A failure is stored on the plan being processed and then swallowed once resultMap
            // exists, so results gathered so far are still reported; before init there is nothing
            // to report and it is rethrown.
            if (null != planTaskResult) {
                planTaskResult.setMessage(e.getMessage());
            }
            log.error("RealTimeJobBalanceComputePlanHandler error", e);
            if (null == resultMap) {
                throw e;
            }
        } finally {
            // Drops organisations left undispatched after a stop or failure.
            orgBeanQueue.clear();
        }
        BalanceComputeHelper.buildResultMsg(resultMap);
        feedbackCustomdata(Collections.singletonMap("result", resultMap));
    }

    /**
     * Does nothing for an empty list. The org check uses only the first context's org list, as
     * init does when sizing the plan; a failed check stores its reason and leaves success false.
     */
    protected void executeBalancePlan(List<BalanceComputeContext> contexts) {
        if (CollectionUtils.isNotEmpty(contexts)) {
            BalancePlanTaskResult planTaskResult = getPlanResult(contexts.get(0).getPlan().getLong("id"));
            Optional<String> checkResult = BalanceComputeHelper.checkOrg(contexts.get(0).getOrgIdNumbers());
            if (checkResult.isPresent()) {
                log.info(String.format("executeBalancePlan: planNumber=%s, %s", planTaskResult.getPlanNumber()
                        , checkResult.get()));
                planTaskResult.setMessage(checkResult.get());
                return;
            }
            for (BalanceComputeContext context : contexts) {
                context.setTaskId(taskId);
                BalanceComputeService computeService = BalanceComputeServiceFactory.get(context);
                computeService.getOrgInfos().entrySet().stream().forEach(e -> orgBeanQueue.add(e.getValue()));
                // While every slot is taken nothing is dispatched, and checkRunningStatus sleeps
                // 100 ms and frees slots as logs leave status A or B; with orgThreadcount 2 and 5
                // queued orgs, two start and three wait for later polls.
                while (!orgBeanQueue.isEmpty() && !isStop()) {
                    // 最大线程数控制，超过的放队列等待
                    if (runningOrgLogIds.size() < orgThreadcount) {
                        BalanceComputeOrgBean orgBean = orgBeanQueue.poll();
                        feedbackProgress(getCurProgress(), getCurDesc(context, orgBean), null);
                        runningOrgLogIds.add(orgBean.getLogId());
                        // Writing status A before dispatch makes the first poll see the log as
                        // running rather than empty, which would drop it at once.
                        BalanceComputeHelper.setLogStatusCache(orgBean.getLogId(), EPMDBalanceConstant.ComputeStatus.A);
                        computeService.commitComputeOrg(orgBean.getOrgNumber());
                        BalanceComputeHelper.computeDispatch(orgBean);
                    }
                    // 检查是否有计算完成
                    checkRunningStatus(planTaskResult);
                }
                // On stop, the service is told to stop and the remaining contexts are skipped
                // without waiting for running logs.
                if (isStop()) {
                    computeService.stopCompute();
                    break;
                }
                // Waits until this context's organisations all leave the running set before the
                // next context queues its own.
                while (!runningOrgLogIds.isEmpty()) {
                    // 检查所有组织是否都执行完成
                    checkRunningStatus(planTaskResult);
                }
            }
            // Success needs every counted organisation to reach status C; a failed or timed-out
            // one leaves it false.
            if (planTaskResult.getFinish() == planTaskResult.getTotal()) {
                planTaskResult.setSuccess(true);
            }
        }
    }

    /**
     * Plans with empty context lists get no result entry and add nothing to total. A plan's total
     * is its context count times the first context's org count, so 2 contexts with 3 orgs give 6.
     */
    protected void init(LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap) {
        resultMap = new HashMap<>(contextsMap.size());
        contextsMap.entrySet().stream().filter(e -> CollectionUtils.isNotEmpty(e.getValue())).forEach(e -> {
            int totalByPlan = e.getValue().size() * e.getValue().get(0).getOrgIdNumbers().size();
            total += totalByPlan;
            DynamicObject plan = e.getValue().get(0).getPlan();
            resultMap.put(e.getKey(), new BalancePlanTaskResult(plan.getLong("id"), plan.getString("number"), totalByPlan, progress));
        });
    }

    protected int getCurProgress() {
        // Rounded half-up at scale 0, giving a whole percent: finish 2 of
        // total 3 gives 66.67, reported as 67.
        return new BigDecimal(finish).multiply(new BigDecimal(100)).divide(new BigDecimal(total), BigDecimal.ROUND_HALF_UP).intValue();
    }

    protected String getCurDesc(BalanceComputeContext context, BalanceComputeOrgBean orgBean) {
        String planName = context.getPlan().getString("name");
        String period = context.getPeriod().getString("number");
        return String.format(ResManager.loadKDString("正在计算：方案“%1$s”，期间“%2$s”，组织“%3$s”", "RealTimeJobBalanceComputePlanHandler_1", "epm-epml-business", new Object[0]), planName, period, orgBean.getOrgNumber());
    }

    /**
     * For an id without an entry it returns a new result that is not stored, so changes to it
     * never reach the reported map.
     */
    protected BalancePlanTaskResult getPlanResult(Long planId) {
        return resultMap.getOrDefault(planId, new BalancePlanTaskResult());
    }

    /**
     * Status C counts as finished on both the global and the plan counter. Any status other than A
     * or B, including C, empty or other codes, removes the id; removals are applied after the loop
     * so the set is not changed while it is iterated.
     */
    protected void checkRunningStatus(BalancePlanTaskResult planTaskResult) {
        Set<Long> finishLogIds = new HashSet<>(orgThreadcount);
        for (Long logId : runningOrgLogIds) {
            String status = BalanceComputeHelper.getLogStatusCache(logId);
            boolean isFinish = EPMDBalanceConstant.ComputeStatus.C.getCode().equals(status);
            if (isFinish) {
                finish++;
                planTaskResult.incFinish();
            }
            if (!(EPMDBalanceConstant.ComputeStatus.A.getCode().equals(status) || EPMDBalanceConstant.ComputeStatus.B.getCode().equals(status))) {
                finishLogIds.add(logId);
            }
            // An empty status is neither A nor B, so the id has already been marked for removal
            // above; it is only logged and not counted as finished.
            if (StringUtils.isEmpty(status)) {
                // 超时可能已经执行完毕
                log.info(String.format("checkRunningStatus: logId=%s, timeout", logId));
            }
        }
        runningOrgLogIds.removeAll(finishLogIds);
        sleep(100);
    }

    /**
     * An interruption is rethrown unchecked and propagates out of the polling loops.
     */
    protected void sleep(long time) {
        //线程睡眠时间
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Used only for scheduled runs, to find the schedule that launched this task.
     */
    protected String getScheduleId() {
        return JobClient.queryTask(taskId).getScheduleId();
    }

    /**
     * With idtype "true", only the plan ids are kept from the built map, in order, and contexts
     * are recreated from them with the current progress id; otherwise the built map is returned as
     * is.
     */
    protected LinkedHashMap<Long, List<BalanceComputeContext>> getContext(Map<String, Object> map) {
        boolean idtype = Boolean.TRUE.toString().equals(map.get("idtype"));
        LinkedHashMap<Long, List<BalanceComputeContext>> contextsMap = (LinkedHashMap<Long, List<BalanceComputeContext>>) RealTimeJobBuilder.getContext(map);
        List<Object> planIds = contextsMap.entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
        return !idtype ? contextsMap : BalanceComputeHelper.createContexts(progress, planIds, null);
    }

}
