// Stand-in for the SDK's balance computation log query (task and plan).
package kd.sdk.epm.epml.balance.bean;

public class BComputeLogParam {
    private String taskId;
    private Long planId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }
}
