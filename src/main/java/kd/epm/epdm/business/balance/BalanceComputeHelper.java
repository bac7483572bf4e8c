/*
 * Drives balance computation. It builds plan-by-period contexts, dispatches them as a real-time
 * job, and runs each organisation asynchronously through a status lifecycle. That lifecycle is A
 * submitted, B running, C success, D failed or stopped, and it is recorded both in the log entity
 * and in an in-memory status cache. computeDispatch runs a log only while the cache reads A, so
 * setLogStatusCache must be called before dispatch. Results are summarised per plan from the logs
 * that share a progress id, and queries read the job state together with those logs.
 */
package kd.epm.epdm.business.balance;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant.ComputeStatus;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * 余额计算：方案上下文、组织调度、计算状态与日志、任务查询
 */
public class BalanceComputeHelper {

    private static final Log log = LogFactory.getLog(BalanceComputeHelper.class);
    public static final String BALANCE = "epdm_balance";
    public static final String VOUCHER = "epdm_voucherdesc";
    public static final String PLAN = "epdm_balanceplan";
    public static final String LOG = "epdm_balancelog";
    private static final String RES = "epm-epml-business";
    /**
     * The columns read from the log entity; the aliases plannumber and orgnumber become the keys
     * of the maps that queryLogs returns and that buildResultMsg reads.
     */
    private static final String LOG_FIELDS = "id,taskid,progress,plan.number as plannumber,period,org.number as orgnumber,status,message,rowcount,starttime,endtime";
    /** 计算日志id -> 计算状态 */
    private static final Map<Long, String> LOG_STATUS = new ConcurrentHashMap<>();
    /**
     * 同时计算的组织数，系统属性epdm.balance.orgthreadcount，默认4
     */
    public static int getOrgThreadcount() {
        // Integer.getInteger returns 4 when the property is absent or not an integer, and Math.max
        // raises 0 or a negative setting to 1.
        return Math.max(1, Integer.getInteger("epdm.balance.orgthreadcount", 4));
    }

    /**
     * 按方案id构建计算上下文：每个方案每个期间一个，期间为空时取当前期间(yyyyMM)
     */
    public static LinkedHashMap<Long, List<BalanceComputeContext>> createContexts(long progress, List<Object> planIds, Collection<String> periodNumbers) {
        LinkedHashMap<Long, List<BalanceComputeContext>> result = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(planIds)) {
            return result;
        }
        // With no periods given, the one period is the current month as six digits, year then
        // month. Otherwise a TreeSet removes duplicates and sorts the numbers, so each period
        // appears once and contexts come in ascending period order.
        Set<String> numbers = CollectionUtils.isEmpty(periodNumbers)
                ? Collections.singleton(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM"))) : new TreeSet<>(periodNumbers);
        Map<String, DynamicObject> periods = new HashMap<>(16);
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,number", new QFilter("number", "in", numbers).toArray())) {
            periods.put(period.getString("number"), period);
        }
        // Every requested period must exist in bd_period, or the whole call throws before any plan
        // is read.
        for (String number : numbers) {
            if (!periods.containsKey(number)) {
                throw new KDBizException(String.format(ResManager.loadKDString("期间%s不存在。", "BalanceComputeHelper_1", RES, new Object[0]), number));
            }
        }
        List<Long> ids = planIds.stream().map(D::l).collect(Collectors.toList());
        Map<Long, DynamicObject> plans = new HashMap<>(16);
        Map<Long, LinkedHashMap<Long, String>> planOrgs = new HashMap<>(16);
        // The query returns one row per organisation entry of a plan, so the plan fields repeat
        // across rows. putIfAbsent keeps the first row as the plan, and each row adds its
        // organisation to the plan's map.
        for (DynamicObject row : QueryServiceHelper.query(PLAN, "id,number,name,orgentry.org.id as orgid,orgentry.org.number as orgnumber",
                new QFilter("id", "in", ids).toArray())) {
            long planId = row.getLong("id");
            plans.putIfAbsent(planId, row);
            LinkedHashMap<Long, String> orgs = planOrgs.computeIfAbsent(planId, k -> new LinkedHashMap<>(16));
            // A plan with no organisation entries still returns a row, with a null orgid, so it
            // gets an empty map here rather than none; checkOrg later reports it as having no
            // organisations.
            if (row.get("orgid") != null) {
                orgs.put(row.getLong("orgid"), row.getString("orgnumber"));
            }
        }
        // The results follow the caller's plan order. For example, plans [7, 9] with periods {X,
        // Y} give 7 → [ctx(7,X), ctx(7,Y)] and 9 → [ctx(9,X), ctx(9,Y)]. Any unknown plan id
        // throws.
        for (Long planId : ids) {
            DynamicObject plan = plans.get(planId);
            if (plan == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("余额计算方案%s不存在。", "BalanceComputeHelper_2", RES, new Object[0]), planId));
            }
            List<BalanceComputeContext> contexts = new ArrayList<>(numbers.size());
            numbers.forEach(n -> contexts.add(new BalanceComputeContext(plan, periods.get(n), planOrgs.get(planId), progress)));
            result.put(planId, contexts);
        }
        return result;
    }

    /**
     * 调度任务的上下文：挂在该调度上的方案，计算当前期间
     */
    public static LinkedHashMap<Long, List<BalanceComputeContext>> getTaskContext(Map<String, Object> map, long progress, String scheduleId) {
        // Takes every plan whose schedule matches, in id order, and always computes the current
        // period. No matching plan yields an empty map, through createContexts' empty check.
        List<Object> planIds = QueryServiceHelper.query(PLAN, "id", new QFilter("schedule", "=", scheduleId).toArray(), "id")
                .stream().map(p -> p.get("id")).collect(Collectors.toList());
        return createContexts(progress, planIds, null);
    }

    /**
     * 方案加锁执行，同一方案不并发计算
     */
    public static void balancePlanLock(List<BalanceComputeContext> contexts, Consumer<Object> action) {
        // The lock key comes from the first context's plan id, so the list must be non-empty and
        // hold one plan. Try-with-resources releases the lock even when the action throws.
        try (DLock lock = DLock.create("epdm.balanceplan." + contexts.get(0).getPlan().getLong("id"))) {
            lock.lock();
            // The action receives the whole context list as its argument.
            action.accept(contexts);
        }
    }

    /**
     * 校验方案组织：未配置或已不存在时返回原因
     */
    public static Optional<String> checkOrg(Map<Long, String> orgIdNumbers) {
        // A null or empty map gives the "no organisation configured" reason without querying.
        if (MapUtils.isEmpty(orgIdNumbers)) {
            return Optional.of(ResManager.loadKDString("方案未配置组织。", "BalanceComputeHelper_3", RES, new Object[0]));
        }
        Set<Long> exists = QueryServiceHelper.query("bos_org", "id", new QFilter("id", "in", orgIdNumbers.keySet()).toArray())
                .stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        // Each organisation id not found in bos_org is reported by its number, or by its id when
        // the number is blank. For example, {1: "O1", 2: ""} with only 1 existing reports "2".
        List<String> missing = orgIdNumbers.entrySet().stream().filter(e -> !exists.contains(e.getKey()))
                .map(e -> StringUtils.isEmpty(e.getValue()) ? String.valueOf(e.getKey()) : e.getValue()).collect(Collectors.toList());
        return missing.isEmpty() ? Optional.empty()
                : Optional.of(String.format(ResManager.loadKDString("组织%s不存在。", "BalanceComputeHelper_4", RES, new Object[0]), String.join(",", missing)));
    }

    public static void setLogStatusCache(Long logId, ComputeStatus status) {
        LOG_STATUS.put(logId, status.getCode());
    }

    /**
     * Returns null for a log id never cached, which computeDispatch treats as not submitted.
     */
    public static String getLogStatusCache(Long logId) {
        return LOG_STATUS.get(logId);
    }

    /**
     * 写入组织的计算日志，状态为已提交
     */
    static void createLog(BalanceComputeOrgBean orgBean) {
        BalanceComputeContext ctx = orgBean.getContext();
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(LOG);
        logObj.set("id", orgBean.getLogId());
        logObj.set("taskid", ctx.getTaskId());
        logObj.set("progress", ctx.getProgress());
        logObj.set("plan", ctx.getPlan().getLong("id"));
        logObj.set("period", ctx.getPeriod().getString("number"));
        logObj.set("org", orgBean.getOrgId());
        logObj.set("status", ComputeStatus.A.getCode());
        SaveServiceHelper.save(new DynamicObject[]{logObj});
    }

    /**
     * 结束组织的计算日志并更新状态
     */
    static void endLog(Long logId, ComputeStatus status, String message, int rowCount) {
        // The database row is saved before the cache is updated, so readers of the cache see the
        // final status only after it has been stored.
        DynamicObject logObj = BusinessDataServiceHelper.loadSingle(logId, LOG);
        logObj.set("status", status.getCode());
        logObj.set("message", message);
        logObj.set("rowcount", rowCount);
        logObj.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{logObj});
        setLogStatusCache(logId, status);
    }

    /**
     * 异步计算一个组织：已提交(A)的才开始，计算中(B)，成功(C)，失败或停止(D)
     */
    public static void computeDispatch(BalanceComputeOrgBean orgBean) {
        EpbsThreadPools.commonExecute(() -> {
            Long logId = orgBean.getLogId();
            // The status gate runs inside the pooled task, so a log stopped between submission and
            // execution is still skipped.
            if (!ComputeStatus.A.getCode().equals(getLogStatusCache(logId))) {
                return;
            }
            try {
                DynamicObject logObj = BusinessDataServiceHelper.loadSingle(logId, LOG);
                logObj.set("status", ComputeStatus.B.getCode());
                logObj.set("starttime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{logObj});
                // The cache is moved to B only after the B row is saved, so the log never shows a
                // later status in the cache than in the database.
                setLogStatusCache(logId, ComputeStatus.B);
                int rows = BalanceComputeServiceFactory.get(orgBean.getContext()).computeOrg(orgBean);
                // On success the row count returned by computeOrg becomes the log's rowcount.
                endLog(logId, ComputeStatus.C, "", rows);
            } catch (Exception e) {
                log.error("computeDispatch error: org=" + orgBean.getOrgNumber(), e);
                // The cache is set to D before endLog, so even if writing the log row fails, cache
                // readers already see the failure. The message is String.valueOf of the exception
                // message, which turns a null message into "null".
                setLogStatusCache(logId, ComputeStatus.D);
                endLog(logId, ComputeStatus.D, String.valueOf(e.getMessage()), 0);
            }
        });
    }

    /**
     * 汇总各方案结果消息：成功数与未成功组织的原因
     */
    public static void buildResultMsg(Map<Long, BalancePlanTaskResult> resultMap) {
        for (BalancePlanTaskResult result : resultMap.values()) {
            // A result that already carries a message is left untouched, so this summary never
            // overwrites earlier text.
            if (result.getMessage() != null) {
                continue;
            }
            if (result.isSuccess()) {
                result.setMessage(String.format(ResManager.loadKDString("计算完成，共%s个组织期间。", "BalanceComputeHelper_5", RES, new Object[0]), result.getTotal()));
                continue;
            }
            // For an unsuccessful plan, every log of this progress and plan that is not C is
            // listed as orgnumber(period) followed by its message, joined by "; ". For example,
            // "O1(P1)timeout; O2(P1)" alongside finish/total such as 3/5.
            String failed = QueryServiceHelper.query(LOG, LOG_FIELDS, new QFilter[]{new QFilter("progress", "=", result.getProgress()),
                    new QFilter("plan", "=", result.getPlanId()), new QFilter("status", "!=", ComputeStatus.C.getCode())}, "id").stream()
                    .map(l -> l.getString("orgnumber") + "(" + l.getString("period") + ")" + D.s(l.getString("message")))
                    .collect(Collectors.joining("; "));
            result.setMessage(String.format(ResManager.loadKDString("已完成%1$s/%2$s个组织期间。%3$s", "BalanceComputeHelper_6", RES, new Object[0]),
                    result.getFinish(), result.getTotal(), failed));
        }
    }

    /**
     * 发起余额计算任务（交调度执行）。参数：planIds 方案id，periodNumbers 期间编码（空为当前期间）；返回taskId、progress
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> executePlan(Map<String, Object> param) {
        List<Object> planIds = (List<Object>) param.get("planIds");
        if (CollectionUtils.isEmpty(planIds)) {
            throw new KDBizException(ResManager.loadKDString("请指定余额计算方案。", "BalanceComputeHelper_7", RES, new Object[0]));
        }
        // A fresh progress id ties this run's contexts, logs and result lookup together.
        long progress = ID.genLongId();
        Map<String, Object> jobParams = new HashMap<>(4);
        jobParams.put("progress", progress);
        // Contexts are built before dispatch, so a missing plan or period throws here and no job
        // is started.
        RealTimeJobBuilder.putContext(jobParams, createContexts(progress, planIds, (Collection<String>) param.get("periodNumbers")));
        String taskId = JobClient.dispatch(RealTimeJobBalanceComputePlanHandler.class.getName(), null, jobParams);
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("taskId", taskId);
        result.put("progress", progress);
        return result;
    }

    /**
     * 任务状态：是否结束、进度、各方案结果(result)及组织日志(logs)
     */
    public static Map<String, Object> queryPlanTask(String taskId) {
        TaskInfo task = JobClient.queryTask(taskId);
        List<Map<String, Object>> logs = queryLogs(new QFilter[]{new QFilter("taskid", "=", taskId)});
        // The call fails only when neither the job nor any log for the task id exists.
        if ((task == null || task.getTask() == null) && logs.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("余额计算任务%s不存在。", "BalanceComputeHelper_8", RES, new Object[0]), taskId));
        }
        Map<String, Object> result = new LinkedHashMap<>(8);
        result.put("taskId", taskId);
        if (task != null && task.getTask() != null) {
            result.put("done", task.isDone());
            // A finished job reports 100 whatever progress value its task holds.
            result.put("progress", task.isDone() ? 100 : task.getTask().getProgress());
            result.put("desc", task.getTask().getProgressDesc());
            result.put("message", task.getError());
            Map<String, Object> data = task.getTask().getCustomData();
            result.put("result", data == null ? null : data.get("result"));
        } else {
            // Without job information, done is derived from the logs: true once no log is still A
            // or B. The logs cannot be empty here, because that case threw above.
            result.put("done", logs.stream().noneMatch(l -> ComputeStatus.A.getCode().equals(l.get("status")) || ComputeStatus.B.getCode().equals(l.get("status"))));
        }
        result.put("logs", logs);
        return result;
    }

    /**
     * 查询组织计算日志。参数（可空）：planId；结果键result
     */
    public static Map<String, Object> queryLogs(Map<String, Object> param) {
        // Without a planId every log is returned, in id order.
        QFilter[] filters = param != null && param.get("planId") != null
                ? new QFilter("plan", "=", D.l(param.get("planId"))).toArray() : new QFilter[0];
        Map<String, Object> result = new HashMap<>(2);
        result.put("result", queryLogs(filters));
        return result;
    }

    private static List<Map<String, Object>> queryLogs(QFilter[] filters) {
        List<Map<String, Object>> logs = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(LOG, LOG_FIELDS, filters, "id")) {
            Map<String, Object> map = new LinkedHashMap<>(16);
            // Each row becomes a map over all properties of the query's row type, in their order.
            row.getDynamicObjectType().getProperties().forEach(p -> map.put(p.getName(), row.get(p.getName())));
            logs.add(map);
        }
        return logs;
    }
}
