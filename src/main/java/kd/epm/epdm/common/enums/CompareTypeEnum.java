/*
 * Lists comparison operators, each carrying the text used directly in filter conditions. get
 * resolves a stored text, or a constant name, back to its constant.
 */
package kd.epm.epdm.common.enums;

/**
 * 比较符，name 为存储的比较符文本（可直接用作过滤条件的比较符）
 */
public enum CompareTypeEnum {
    EQ("="),
    NEQ("!="),
    GT(">"),
    GTE(">="),
    LE("<"),
    LTE("<="),
    IS_NULL("is null"),
    IS_NOT_NULL("is not null"),
    IN("in"),
    NOT_IN("not in"),
    CONTAINS("contains"),
    NOT_CONTAINS("not contains"),
    STARTS_WITH("starts with"),
    NOT_STARTS_WITH("not starts with"),
    ENDS_WITH("ends with"),
    NOT_ENDS_WITH("not ends with");

    private final String name;

    CompareTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * 按比较符文本（或常量名）查找，未知返回null
     */
    public static CompareTypeEnum get(String code) {
        // A null code yields null rather than throwing.
        if (code == null) {
            return null;
        }
        // Surrounding blanks are dropped, so " >= " still resolves to GTE.
        String c = code.trim();
        for (CompareTypeEnum e : values()) {
            // Matches either the operator text or the constant name, ignoring case. So "gte" and
            // ">=" both give GTE, and "Is Null" gives IS_NULL. Constants are checked in
            // declaration order and the first hit wins.
            if (e.name.equalsIgnoreCase(c) || e.name().equalsIgnoreCase(c)) {
                return e;
            }
        }
        return null;
    }
}
