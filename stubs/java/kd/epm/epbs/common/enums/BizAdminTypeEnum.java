// Stand-in for the base-services module's admin scopes (stored in epbs_model_admin.admintype).
package kd.epm.epbs.common.enums;

public enum BizAdminTypeEnum {
    EPBS_APPTYPE("apptype");

    private final String value;

    BizAdminTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
