/*
 * Output-model field of a script query. It reads the same result_* columns as
 * QueryField.initByApiResult but writes them under the field and label keys, so the two classes
 * produce differently shaped JSON from one row.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 脚本查询输出模型的字段，来自任务分录 api_result
 */
public class ScriptModelOutputField implements IField {

    @JsonProperty("id")
    private String id;

    @JsonProperty("field")
    private String field;

    @JsonProperty("label")
    private String label;

    @JsonProperty("data_type")
    private String dataType;

    @Override
    public ScriptModelOutputField init(DynamicObject obj) {
        this.id = obj.getString("id");
        this.field = obj.getString("result_field_name");
        this.label = obj.getString("result_field_label");
        this.dataType = obj.getString("result_data_type");
        return this;
    }

    /**
     * The setters allow a field to be built or overridden without an entry row.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
