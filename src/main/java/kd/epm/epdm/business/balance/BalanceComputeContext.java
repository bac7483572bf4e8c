/*
 * Holds one balance computation unit: one plan in one period, with the plan's organisations and
 * the run's progress id. BalanceComputeHelper.createContexts builds these, and the task id is
 * attached afterwards through setTaskId.
 */
package kd.epm.epdm.business.balance;

import java.io.Serializable;
import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个方案一个期间的余额计算上下文
 */
public class BalanceComputeContext implements Serializable {

    /** 方案：id、number、name */
    private final DynamicObject plan;
    /** 期间：id、number(yyyyMM) */
    private final DynamicObject period;
    /** 组织id -> 组织编码 */
    private final LinkedHashMap<Long, String> orgIdNumbers;
    /**
     * The run id shared by every context built in the same createContexts call; logs and result
     * lookups filter on it.
     */
    private final long progress;
    /**
     * The only mutable field; it stays null until setTaskId is called.
     */
    private String taskId;

    /**
     * The organisation map is stored as passed. createContexts hands the same map instance to
     * every period's context of one plan, so a change made through one context shows in all of
     * them.
     */
    public BalanceComputeContext(DynamicObject plan, DynamicObject period, LinkedHashMap<Long, String> orgIdNumbers, long progress) {
        this.plan = plan;
        this.period = period;
        this.orgIdNumbers = orgIdNumbers;
        this.progress = progress;
    }

    public DynamicObject getPlan() {
        return plan;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public LinkedHashMap<Long, String> getOrgIdNumbers() {
        return orgIdNumbers;
    }

    public long getProgress() {
        return progress;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
