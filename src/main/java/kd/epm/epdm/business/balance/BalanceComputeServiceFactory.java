/*
 * Returns a new BalanceComputeService on each call, so no service state is shared between callers.
 */
package kd.epm.epdm.business.balance;

/**
 * 余额计算服务工厂
 */
public class BalanceComputeServiceFactory {

    public static BalanceComputeService get(BalanceComputeContext context) {
        return new BalanceComputeService(context);
    }
}
