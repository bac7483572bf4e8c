/*
 * Tells apart the two kinds of field-range item: field or dimension.
 */
package kd.epm.epdm.business.fieldrange;

/**
 * desc: 字段范围项的类型
 */
public enum ItemType {
    field,
    dimension
}
