/*
 * Product codes from epdm_diproduct; getEnumByNumber is how the import and query factories accept
 * or reject a product number.
 */
package kd.epm.epdm.business.di.enums;

/**
 * 集成产品（epdm_diproduct 的编码），决定转换表和集成服务
 */
public enum IntegrateProductEnum {
    DIMIDProduct("DIMID"),
    DIMIDEXProduct("DIMIDEX"),
    DIMIDEXBcmProduct("DIMIDEXBcm"),
    DIMIDEntriesProduct("DIMIDEntries"),
    DITableProduct("DITable");

    private final String number;

    IntegrateProductEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static IntegrateProductEnum getEnumByNumber(String number) {
        for (IntegrateProductEnum e : values()) {
            // Exact, case-sensitive match on the code; a null or unknown number yields null rather
            // than an exception.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
