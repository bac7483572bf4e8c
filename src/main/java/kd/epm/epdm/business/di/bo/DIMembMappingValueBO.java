/*
 * Holds one source or target value of a member mapping row: its name, number, scope and an int
 * seq.
 */
package kd.epm.epdm.business.di.bo;

/**
 * 成员映射的源值或目标值
 */
public class DIMembMappingValueBO {
    private String name;
    private String number;
    private String scope;
    /**
     * Defaults to 0 when never set.
     */
    private int seq;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
