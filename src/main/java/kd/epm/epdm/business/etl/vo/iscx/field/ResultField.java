/*
 * Target field of a load node, either filled from the tar-side columns of an entry row or built
 * directly through setters. Jackson writes it out together with the candidate-key flag.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 加载节点的目标字段，来自任务分录 tar_fields
 */
public class ResultField implements IField {

    @JsonProperty("id")
    private String id;

    @JsonProperty("field_name")
    private String fieldName;

    @JsonProperty("field_label")
    private String fieldLabel;

    @JsonProperty("data_type")
    private String dataType;

    /**
     * 候选键：按此字段匹配已有行
     */
    @JsonProperty("candidate_key")
    private boolean candidateKey;

    @Override
    public ResultField init(DynamicObject obj) {
        this.id = obj.getString("id");
        this.fieldName = obj.getString("field_name_tar");
        this.fieldLabel = obj.getString("field_label_tar");
        this.dataType = obj.getString("data_type_tar");
        // 与多源目标一致，fid作为候选键
        this.candidateKey = "fid".equalsIgnoreCase(this.fieldName);
        return this;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Overrides the flag that init derived from the field name.
     */
    public void setCandidateKey(boolean candidateKey) {
        this.candidateKey = candidateKey;
    }
}
