// Stand-in for the SDK's balance computation log query (by plan).
package kd.sdk.epm.epml.balance.bean;

public class BComputeLogParam {
    private Long planId;

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }
}
