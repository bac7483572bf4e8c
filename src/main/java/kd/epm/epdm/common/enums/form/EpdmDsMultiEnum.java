/*
 * Field keys of the multi-dimensional data source form; s() returns the key text.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 多维数据源 epdm_ds_multi 的字段标识
 */
public enum EpdmDsMultiEnum {
    id, modelnum;

    public String s() {
        return name();
    }
}
