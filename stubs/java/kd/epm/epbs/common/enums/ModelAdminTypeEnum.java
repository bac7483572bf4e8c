// Stand-in for the base-services module's kinds of model admins (stored in epbs_model_admin.type).
package kd.epm.epbs.common.enums;

public enum ModelAdminTypeEnum {
    MANAGER("manager");

    private final String type;

    ModelAdminTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
