// Stand-in for the SDK's balance computation request (the plans to run, optionally for some periods).
package kd.sdk.epm.epml.balance.bean;

import java.util.List;

public class BComputeParam {
    private List<Long> planIds;
    private List<String> periodNumbers;

    public List<Long> getPlanIds() {
        return planIds;
    }

    public void setPlanIds(List<Long> planIds) {
        this.planIds = planIds;
    }

    public List<String> getPeriodNumbers() {
        return periodNumbers;
    }

    public void setPeriodNumbers(List<String> periodNumbers) {
        this.periodNumbers = periodNumbers;
    }
}
