/*
 * Builds, once when the class loads, a read-only table that maps each preset data model id
 * (voucher, balance, cash flow) to the fields the system fills in itself. Each entry is keyed by
 * field name and points at a definition map from EPDMPresetFieldConstant. A model id that is not
 * in the table gets null from get. The outer map and every inner map are unmodifiable, so put on
 * any of them throws UnsupportedOperationException.
 */
package kd.epm.epdm.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;

/**
 * 采集任务常量
 */
public class EPDMETLTaskConstant {

    /**
     * 预置逻辑表由系统填充的字段：数据模型id -> (字段 -> 字段定义)，不参与采集字段选择
     */
    public static final Map<Long, Map<String, Object>> PRESET_DM_FIX_MAPPING;

    static {
        // For example, the voucher entry ends as {"fid" -> FID definition, "fpkeyid" ->
        // VOUCHER_FPKEYID definition}, while cash flow gets only "fid".
        Map<Long, Map<String, Object>> map = new HashMap<>(4);
        map.put(DataModelPresetEnum.T_EPM_VOUCHER.getId(),
                fields(EPDMPresetFieldConstant.FID, EPDMPresetFieldConstant.VOUCHER_FPKEYID));
        map.put(DataModelPresetEnum.T_EPM_BALANCE.getId(),
                fields(EPDMPresetFieldConstant.FID, EPDMPresetFieldConstant.BALANCE_FCURRENCYID));
        map.put(DataModelPresetEnum.T_EPM_CASHFLOW.getId(), fields(EPDMPresetFieldConstant.FID));
        PRESET_DM_FIX_MAPPING = Collections.unmodifiableMap(map);
    }

    @SafeVarargs
    private static Map<String, Object> fields(Map<String, Object>... defs) {
        // Keys each definition by its "field" entry. If two definitions share a field name, only
        // the later one is kept.
        Map<String, Object> map = new HashMap<>(4);
        for (Map<String, Object> def : defs) {
            map.put((String) def.get("field"), def);
        }
        return Collections.unmodifiableMap(map);
    }

    private EPDMETLTaskConstant() {
    }
}
