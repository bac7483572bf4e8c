// Stand-in for the base-services module's database column types, by stored type number.
package kd.epm.epbs.common.enums;

public enum DbFieldDateTypeEnum {
    VARCHAR("varchar"),
    DECIMAL("decimal"),
    INTEGER("integer"),
    LONG("long"),
    DATETIME("datetime");

    private final String number;

    DbFieldDateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static DbFieldDateTypeEnum getByNumber(String number) {
        for (DbFieldDateTypeEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }
}
