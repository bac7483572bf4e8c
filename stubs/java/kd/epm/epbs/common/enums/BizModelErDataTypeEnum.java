// Stand-in for the base-services module's data types of a business model's dimensions and measures.
package kd.epm.epbs.common.enums;

public enum BizModelErDataTypeEnum {
    STRING("文本", DbFieldDateTypeEnum.VARCHAR),
    NUMBER("数值", DbFieldDateTypeEnum.DECIMAL),
    CURRENCY("金额", DbFieldDateTypeEnum.DECIMAL),
    RATIO("比例", DbFieldDateTypeEnum.DECIMAL),
    INTEGER("整数", DbFieldDateTypeEnum.INTEGER),
    LONG("长整数", DbFieldDateTypeEnum.LONG),
    DATETIME("日期", DbFieldDateTypeEnum.DATETIME),
    ENUMTP("枚举", DbFieldDateTypeEnum.VARCHAR);

    private final String desc;
    private final DbFieldDateTypeEnum dbType;

    BizModelErDataTypeEnum(String desc, DbFieldDateTypeEnum dbType) {
        this.desc = desc;
        this.dbType = dbType;
    }

    public MultiLangEnumBridge getDesc() {
        return new MultiLangEnumBridge(desc, "BizModelErDataTypeEnum_" + name(), "epm-epbs-common");
    }

    public DbFieldDateTypeEnum getDbFieldDateTypeEnum() {
        return dbType;
    }

    public String getDbFieldDateTypeNumber() {
        return dbType.getNumber();
    }

    /** The type of the given name (any case); null for null or an unknown name. */
    public static BizModelErDataTypeEnum getBizModelErTypeEnum(String name) {
        for (BizModelErDataTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }
}
