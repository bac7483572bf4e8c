// Stand-in for the base-services module's field keys of the data-model field form (epdm_dm_preset).
package kd.epm.epbs.common.enums.form;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public enum EpdmDmPresetEnum {
    id, mainmodel, datamodel, pid, field, srcfield, content, datatype, datalen, required, isprimary, isunique,
    label, idxname, dseq;

    public static String getFormId() {
        return "epdm_dm_preset";
    }

    public static EpdmDmPresetEnum get() {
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

    public boolean getBoolean(DynamicObject dyn) {
        return dyn.getBoolean(name());
    }

    public long getLong(DynamicObject dyn) {
        return dyn.getLong(name());
    }
}
