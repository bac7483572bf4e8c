// Stand-in for the base-services module's field keys of the main data-model form (epdm_datamodel).
package kd.epm.epbs.common.enums.form;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public enum EpdmDatamodelEnum {
    id, number, name, table, type, catalog, remark, appid, bizext, dsmulti, tableexists;

    public static String getFormId() {
        return "epdm_datamodel";
    }

    public static EpdmDatamodelEnum get() {
        return id;
    }

    /** All field keys, comma-joined, for a query. */
    public String selectFields() {
        return Arrays.stream(values()).map(Enum::name).collect(Collectors.joining(","));
    }

    public String s() {
        return name();
    }

    public String getString(DynamicObject dyn) {
        return dyn.getString(name());
    }
}
