// Stand-in for the base-services module's ETL helpers: durations, JSON text, key fields of a model.
package kd.epm.epbs.common.util.epdm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EtlUtil {

    /** A duration in ms as hours:minutes:seconds, e.g. 3723000 gives "01:02:03". */
    public static String formatDuring(long ms) {
        long s = ms / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public static JSONObject toJSONObject(String json) {
        return JSON.parseObject(json);
    }

    public static JSONArray toJSONArray(String json) {
        return JSON.parseArray(json);
    }

    /** Fields of the data-model field rows (epdm_dm_preset) flagged isprimary. */
    public static Set<String> getPkFields(DynamicObjectCollection presetRows) {
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject row : presetRows) {
            if (row.getBoolean("isprimary")) {
                fields.add(row.getString("field"));
            }
        }
        return fields;
    }
}
