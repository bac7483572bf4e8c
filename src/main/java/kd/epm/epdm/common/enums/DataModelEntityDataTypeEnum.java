/*
 * Translates data model field type names into the integration type names. Each constant holds one
 * integration type and the data model spellings that map to it. epdmToIscxType scans every
 * constant's spellings for an exact match.
 */
package kd.epm.epdm.common.enums;

import java.util.Locale;

/**
 * 数据模型字段类型与集成实体模型字段类型的对应
 */
public enum DataModelEntityDataTypeEnum {
    /**
     * "string" appears among the spellings, so an integration type name fed back in maps to
     * itself.
     */
    STRING("string", "varchar", "nvarchar", "text", "char", "nchar", "ml_string", "string"),
    INTEGER("integer", "int", "integer", "smallint"),
    LONG("long", "bigint", "long"),
    DECIMAL("decimal", "decimal", "bigdecimal", "numeric", "number", "double"),
    DATETIME("datetime", "datetime", "date", "timestamp"),
    BOOLEAN("boolean", "boolean");

    private final String iscxType;
    private final String[] epdmTypes;

    DataModelEntityDataTypeEnum(String iscxType, String... epdmTypes) {
        this.iscxType = iscxType;
        this.epdmTypes = epdmTypes;
    }

    /**
     * 数据模型字段类型转为集成类型，未知类型原样返回
     */
    public static String epdmToIscxType(String epdmType) {
        if (epdmType == null) {
            return null;
        }
        // Normalizes with trim and the root locale before comparing. For example, " BIGINT "
        // becomes "bigint", which is found under LONG and returns "long".
        String t = epdmType.trim().toLowerCase(Locale.ROOT);
        for (DataModelEntityDataTypeEnum e : values()) {
            for (String s : e.epdmTypes) {
                if (s.equals(t)) {
                    return e.iscxType;
                }
            }
        }
        // With no match, the original argument is returned untrimmed and in its original case. For
        // example, "Blob " comes back as "Blob ".
        return epdmType;
    }
}
