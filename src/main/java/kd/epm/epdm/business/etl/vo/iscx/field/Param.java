/*
 * Input parameter definition filled from an entry row. It maps the param_* columns to Jackson keys
 * and normalizes the multi-value flag to "1" or "0".
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 输入参数字段，来自任务分录 params
 */
public class Param implements IField {

    @JsonProperty("field")
    private String field;

    @JsonProperty("label")
    private String label;

    @JsonProperty("data_type")
    private String dataType;

    @JsonProperty("value")
    private String value;

    @JsonProperty("desc")
    private String desc;

    /**
     * "1" 多值，"0" 单值
     */
    @JsonProperty("is_multiple")
    private String isMultiple;

    @Override
    public Param init(DynamicObject obj) {
        this.field = obj.getString("param_number");
        this.label = obj.getString("param_name");
        this.dataType = obj.getString("param_type");
        this.value = obj.getString("param_value");
        this.desc = obj.getString("param_desc");
        // ismultiple 可能存为字符串或整数
        Object multiple = obj.get("ismultiple");
        // Examples: 1, "1", true or "TRUE" give "1", while 0, "yes" or null give "0".
        this.isMultiple = multiple != null && ("1".equals(multiple.toString())
                || "true".equalsIgnoreCase(multiple.toString())) ? "1" : "0";
        return this;
    }
}
