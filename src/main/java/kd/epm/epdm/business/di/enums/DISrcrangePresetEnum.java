/*
 * Single preset source range, whose number equals its constant name, Public.
 */
package kd.epm.epdm.business.di.enums;

/**
 * 预置的成员映射源范围
 */
public enum DISrcrangePresetEnum {
    Public("Public");

    private final String number;

    DISrcrangePresetEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
