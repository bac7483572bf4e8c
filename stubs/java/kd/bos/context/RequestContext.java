// Stand-in for the platform's request context: the current user, org, tenant and account of this thread
// (inherited by threads it starts). The host sets it: RequestContext.get().setCurrUserId(..) etc., or set(ctx).
package kd.bos.context;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };
    private long currUserId = 1L;
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String lang = "zh_CN";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getLang() {
        return lang;
    }
}
