/*
 * Reference types for fields. Each type has a display name and the entity that holds the
 * referenced objects. Stored names are resolved back to constants by exact constant name.
 */
package kd.epm.epdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 字段引用类型，name() 即 epdm_dm_preset.reftype 的存储值
 */
public enum DataModelRefTypeEnum {
    Datamodel("数据模型", "epdm_dm"),
    Entityobject("业务对象", "bos_entityobject"),
    Assistantdata("辅助资料", "bos_assistantdatagroup"),
    Enum("枚举", "epdm_datamodelenum");

    private final String showName;
    /** 引用对象所在的实体 */
    private final String entity;

    DataModelRefTypeEnum(String showName, String entity) {
        this.showName = showName;
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public static DataModelRefTypeEnum getEnumByName(String name) {
        for (DataModelRefTypeEnum e : values()) {
            // Matching is exact and case-sensitive, so "datamodel" or null yields null.
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }

    public static String getShowName(String name) {
        DataModelRefTypeEnum e = getEnumByName(name);
        // An unknown name gives an empty string. The resource key uses the ordinal (for example
        // "DataModelRefTypeEnum_0" for Datamodel), so reordering the constants changes which key
        // each one loads.
        return e == null ? "" : ResManager.loadKDString(e.showName, "DataModelRefTypeEnum_" + e.ordinal(), "epm-epml-common");
    }
}
