/*
 * Immutable holder for a member mapping's number, built from its epdm_dimembermap row.
 */
package kd.epm.epdm.business.di.membermap.model;

/**
 * 成员映射方案
 */
public class MemberMap {
    private final String number;

    public MemberMap(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
