/*
 * Callback that takes nothing and returns nothing; ExportBillListService runs it after each
 * written page.
 */
package kd.epm.epdm.common.function;

/**
 * 无参无返回的回调
 */
@FunctionalInterface
public interface IRunnable {
    void run();
}
