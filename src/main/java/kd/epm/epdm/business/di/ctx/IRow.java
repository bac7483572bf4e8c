/*
 * Lets mapping code read a source row's columns by key, whatever the row's storage.
 */
package kd.epm.epdm.business.di.ctx;

/**
 * 源数据行
 */
public interface IRow {
    Object get(String key);
}
