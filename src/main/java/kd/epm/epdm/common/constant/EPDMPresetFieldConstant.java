/*
 * Defines the system field definitions of preset logical tables as read-only maps. field() fixes
 * data_type to "long" and is_private to false, and copies one flag into both is_primary_key and
 * is_required. So FID is primary and required, and the other two are neither.
 */
package kd.epm.epdm.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 预置逻辑表的系统字段定义
 */
public class EPDMPresetFieldConstant {

    /** 主键 */
    public static final Map<String, Object> FID = field("fid", "主键", true);

    /** 凭证主键 */
    public static final Map<String, Object> VOUCHER_FPKEYID = field("fpkeyid", "凭证主键", false);

    /** 余额币别 */
    public static final Map<String, Object> BALANCE_FCURRENCYID = field("fcurrencyid", "币别", false);

    private static Map<String, Object> field(String field, String label, boolean primary) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("field", field);
        map.put("label", label);
        map.put("data_type", "long");
        map.put("is_primary_key", primary);
        map.put("is_required", primary);
        map.put("is_private", false);
        return Collections.unmodifiableMap(map);
    }

    private EPDMPresetFieldConstant() {
    }
}
