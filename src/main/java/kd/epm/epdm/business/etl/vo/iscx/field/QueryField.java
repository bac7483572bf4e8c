/*
 * Query output field with an id, name, label and data type. The two init methods read the same
 * shape from different entry rows, and the setters let callers adjust a field after it is built.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询字段，来自任务分录 result_fields 或 api_result
 */
public class QueryField implements IField {

    @JsonProperty("id")
    private String id;

    @JsonProperty("field_name")
    private String name;

    @JsonProperty("field_label")
    private String label;

    @JsonProperty("data_type")
    private String type;

    @Override
    public QueryField init(DynamicObject obj) {
        this.id = obj.getString("id");
        this.name = obj.getString("field_name");
        this.label = obj.getString("field_label");
        this.type = obj.getString("data_type");
        return this;
    }

    /**
     * Reads the result_* columns instead, for rows that describe API results; the id column is
     * shared with init.
     */
    public QueryField initByApiResult(DynamicObject obj) {
        this.id = obj.getString("id");
        this.name = obj.getString("result_field_name");
        this.label = obj.getString("result_field_label");
        this.type = obj.getString("result_data_type");
        return this;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setType(String type) {
        this.type = type;
    }
}
