// Stand-in for the base-services module's kinds of data model (number) with their integration-server resource type (name).
package kd.epm.epbs.common.enums.epdm;

public enum ResourceTypeEnum {
    DataTable("DataTable", "DataModel.Table"),
    DataEntity("DataEntity", "DataModel.Entity"),
    DataStruct("DataStruct", "DataModel.Struct"),
    DataComb("DataComb", "DataModel.Comb"),
    DataView("DataView", "DataModel.View");

    private final String number;
    private final String name;

    ResourceTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public static ResourceTypeEnum get(String number) {
        for (ResourceTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
