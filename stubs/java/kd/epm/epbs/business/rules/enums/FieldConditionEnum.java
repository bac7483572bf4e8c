// Stand-in for the base-services field conditions of a rule range (code, filter operator).
package kd.epm.epbs.business.rules.enums;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public enum FieldConditionEnum {
    EQUAL("0", "="),
    IN("1", "in"),
    IS_NULL("5", "is null"),
    IS_NOT_NULL("6", "is not null");

    private final String code;
    private final String condition;

    FieldConditionEnum(String code, String condition) {
        this.code = code;
        this.condition = condition;
    }

    public String getCode() {
        return code;
    }

    /** The QFilter operator of the condition. */
    public String getCondition() {
        return condition;
    }

    public static FieldConditionEnum getEnumFromCode(String code) {
        for (FieldConditionEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** Shapes a value for the operator: a collection for IN, a single value for EQUAL, nothing for the null tests. */
    public Object wrapValue(Object value) {
        switch (this) {
            case IN:
                return value instanceof Collection ? value : Collections.singletonList(value);
            case EQUAL:
                return value instanceof List && !((List<?>) value).isEmpty() ? ((List<?>) value).get(0) : value;
            default:
                return null;
        }
    }
}
