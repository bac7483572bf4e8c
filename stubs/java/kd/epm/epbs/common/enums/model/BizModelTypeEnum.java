// Stand-in for the base-services module's kinds of business model (emr_bizmodel.type values).
package kd.epm.epbs.common.enums.model;

public enum BizModelTypeEnum {
    MUITL("1"),
    RELATION("2");

    private final String value;

    BizModelTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
