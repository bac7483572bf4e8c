/*
 * Carries one organization to compute, the log id created for it and the shared compute context;
 * every field is fixed at construction.
 */
package kd.epm.epdm.business.balance;

/**
 * 待计算的一个组织及其计算日志
 */
public class BalanceComputeOrgBean {

    /**
     * Boxed id assigned once by BalanceComputeService.getOrgInfos; the compute log and the stop
     * check both key on it.
     */
    private final Long logId;
    private final long orgId;
    private final String orgNumber;
    private final BalanceComputeContext context;

    public BalanceComputeOrgBean(Long logId, long orgId, String orgNumber, BalanceComputeContext context) {
        this.logId = logId;
        this.orgId = orgId;
        this.orgNumber = orgNumber;
        this.context = context;
    }

    public Long getLogId() {
        return logId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public BalanceComputeContext getContext() {
        return context;
    }
}
