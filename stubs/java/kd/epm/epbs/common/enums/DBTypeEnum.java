// Stand-in for the base-services module's kinds of database link (isc_database_link.database_type).
package kd.epm.epbs.common.enums;

public enum DBTypeEnum {
    SELF("self"),
    CURRENTDB("CURRENTDB"),
    KD_CLICKHOUSE("KD_CLICKHOUSE");

    private final String type;

    DBTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static DBTypeEnum getBy(String type) {
        for (DBTypeEnum e : values()) {
            if (e.type.equalsIgnoreCase(type)) {
                return e;
            }
        }
        return null;
    }
}
