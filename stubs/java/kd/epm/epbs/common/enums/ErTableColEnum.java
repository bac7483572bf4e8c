// Stand-in for the base-services module's system columns of data-model tables.
package kd.epm.epbs.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ErTableColEnum {
    BATCHNO("fbatchno", "批次号", "varchar", 50),
    COLLECTTASK("fcollecttask", "采集任务", "varchar", 50),
    CREATETIME("fcreatetime", "创建时间", "datetime", 0),
    FMONEY("fmoney", "金额", "decimal", 23);

    private final String code;
    private final String name;
    private final String dataType;
    private final int length;

    ErTableColEnum(String code, String name, String dataType, int length) {
        this.code = code;
        this.name = name;
        this.dataType = dataType;
        this.length = length;
    }

    public String getCode() {
        return code;
    }

    /** The column as a data-model field definition (keys as in epdm_dm_preset). */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new HashMap<>(16);
        m.put("srcfield", code);
        m.put("field", code);
        m.put("content", name);
        m.put("datatype", dataType);
        m.put("datalen", length);
        m.put("required", false);
        m.put("isprimary", "N");
        m.put("type", "Other");
        m.put("remark", name);
        m.put("isunique", false);
        return m;
    }
}
