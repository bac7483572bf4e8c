// Stand-in for the SDK's balance computation request (the plans to run).
package kd.sdk.epm.epml.balance.bean;

import java.util.List;

public class BComputeParam {
    private List<Long> planIds;

    public List<Long> getPlanIds() {
        return planIds;
    }

    public void setPlanIds(List<Long> planIds) {
        this.planIds = planIds;
    }
}
