// Stand-in for the base-services fixed measures of a cube's fact table.
package kd.epm.epbs.business.olap;

public enum FacTabFieldDefEnum {
    FIELD_MONEY("fmoney"),
    FIELD_SOURCE("fsource");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
