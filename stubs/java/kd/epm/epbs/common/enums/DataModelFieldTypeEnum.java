// Stand-in for the base-services module's kinds of data-model field (epdm_dm_preset.label codes).
package kd.epm.epbs.common.enums;

public enum DataModelFieldTypeEnum {
    ;

    public static DataModelFieldTypeEnum getFieldTypeByValue(String value) {
        for (DataModelFieldTypeEnum e : values()) {
            if (e.name().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
