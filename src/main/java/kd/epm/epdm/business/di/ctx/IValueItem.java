/*
 * Exposes the single value an output row carries, apart from its properties.
 */
package kd.epm.epdm.business.di.ctx;

/**
 * 一个待输出的值
 */
public interface IValueItem {
    Object getValue();
}
