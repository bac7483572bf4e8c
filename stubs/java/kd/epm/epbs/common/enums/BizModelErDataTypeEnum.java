// Stand-in for the base-services module's data types of a business model's dimensions and measures.
package kd.epm.epbs.common.enums;

public enum BizModelErDataTypeEnum {
    STRING,
    NUMBER,
    CURRENCY,
    RATIO,
    INTEGER,
    LONG,
    DATETIME,
    ENUMTP
}
