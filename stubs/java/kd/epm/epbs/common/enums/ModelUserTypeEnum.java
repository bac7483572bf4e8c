// Stand-in for the base-services module's kinds of model users (stored in epbs_model_admin.usertype).
package kd.epm.epbs.common.enums;

public enum ModelUserTypeEnum {
    USER("user"),
    USERGROUP("usergroup");

    private final String type;

    ModelUserTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
