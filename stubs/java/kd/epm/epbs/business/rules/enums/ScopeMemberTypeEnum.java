// Stand-in for the base-services kinds of rule-scope members.
package kd.epm.epbs.business.rules.enums;

public enum ScopeMemberTypeEnum {
    FIELD("field");

    private final String type;

    ScopeMemberTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
