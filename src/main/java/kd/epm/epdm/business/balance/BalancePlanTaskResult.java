/*
 * Holds the outcome of one plan in a balance compute task: its identifiers, the organization
 * total, a finish count, progress, and a success flag with a message.
 */
package kd.epm.epdm.business.balance;

import java.io.Serializable;

/**
 * 余额计算任务中一个方案的结果
 */
public class BalancePlanTaskResult implements Serializable {

    private long planId;
    private String planNumber;
    private int total;
    /**
     * Starts at zero and only grows through incFinish; nothing here keeps it at or below total.
     */
    private int finish;
    private long progress;
    /**
     * Stays false until setSuccess is called, so a result that was never settled reads as
     * unsuccessful.
     */
    private boolean success;
    private String message;

    public BalancePlanTaskResult() {
    }

    public BalancePlanTaskResult(long planId, String planNumber, int total, long progress) {
        this.planId = planId;
        this.planNumber = planNumber;
        this.total = total;
        this.progress = progress;
    }

    public void incFinish() {
        finish++;
    }

    public long getPlanId() {
        return planId;
    }

    public String getPlanNumber() {
        return planNumber;
    }

    public int getTotal() {
        return total;
    }

    public int getFinish() {
        return finish;
    }

    public long getProgress() {
        return progress;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
