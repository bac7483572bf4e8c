// Stand-in for the base-services module's field data types of a data model, with the integration server's type names.
package kd.epm.epbs.common.enums.epdm;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum DataModelFieldDataTypeEnum {
    VARCHAR("string"),
    NVARCHAR("string"),
    TEXT("string"),
    INTEGER("int"),
    LONG("long"),
    DECIMAL("bigdecimal"),
    BIGDECIMAL("bigdecimal"),
    BOOLEAN("boolean"),
    DATETIME("datetime");

    /** Integration-server or database type name (upper case) to data-model type (lower case). */
    private static final Map<String, String> FROM_ISCX = new HashMap<>();

    static {
        String[][] pairs = {{"STRING", "varchar"}, {"VARCHAR", "varchar"}, {"CHAR", "varchar"}, {"CHARACTER VARYING", "varchar"},
                {"NVARCHAR", "nvarchar"}, {"TEXT", "text"}, {"CLOB", "text"}, {"CHARACTER LARGE OBJECT", "text"},
                {"INT", "integer"}, {"INTEGER", "integer"}, {"SMALLINT", "integer"}, {"TINYINT", "integer"},
                {"LONG", "long"}, {"BIGINT", "long"}, {"DECIMAL", "decimal"}, {"NUMERIC", "decimal"},
                {"BIGDECIMAL", "decimal"}, {"DOUBLE", "decimal"}, {"FLOAT", "decimal"}, {"BOOLEAN", "boolean"},
                {"DATE", "datetime"}, {"DATETIME", "datetime"}, {"TIMESTAMP", "datetime"}};
        for (String[] p : pairs) {
            FROM_ISCX.put(p[0], p[1]);
        }
    }

    private final String iscxType;

    DataModelFieldDataTypeEnum(String iscxType) {
        this.iscxType = iscxType;
    }

    /** Data-model type of an integration-server type; other names come back lower-cased. */
    public static String iscxToEpdmType(String type) {
        if (type == null) {
            return null;
        }
        String key = type.trim().toUpperCase(Locale.ENGLISH);
        return FROM_ISCX.getOrDefault(key, key.toLowerCase(Locale.ENGLISH));
    }

    /** As iscxToEpdmType, with text types as nvarchar. */
    public static String iscxToEpdmTypeNvarchar(String type) {
        String t = iscxToEpdmType(type);
        return VARCHAR.name().equalsIgnoreCase(t) ? NVARCHAR.name().toLowerCase(Locale.ENGLISH) : t;
    }

    /** Integration-server type of a data-model type; the type itself when unknown. */
    public static String epdmToIscxType(String type) {
        for (DataModelFieldDataTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(type)) {
                return e.iscxType;
            }
        }
        return type;
    }

    public static boolean isNumberType(String type) {
        String t = iscxToEpdmType(type);
        return INTEGER.name().equalsIgnoreCase(t) || LONG.name().equalsIgnoreCase(t) || DECIMAL.name().equalsIgnoreCase(t);
    }
}
