// Stand-in for the base-services module's node of an integrated model's flow, as stored.
package kd.epm.epbs.common.integratedmode;

import java.util.List;
import java.util.Map;

public class FlowNodeSerialize {
    private String id;
    private FlowNodeTypeEnum type;
    private String aliasNumber;
    private String fromModelId;
    private List<TableField> fields;
    private Map<String, String> fieldRenames;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public FlowNodeTypeEnum getType() { return type; }

    public void setType(FlowNodeTypeEnum type) { this.type = type; }

    public String getAliasNumber() { return aliasNumber; }

    public void setAliasNumber(String aliasNumber) { this.aliasNumber = aliasNumber; }

    /** Id of the data model a table node reads. */
    public String getFromModelId() { return fromModelId; }

    public void setFromModelId(String fromModelId) { this.fromModelId = fromModelId; }

    public List<TableField> getFields() { return fields; }

    public void setFields(List<TableField> fields) { this.fields = fields; }

    /** Output names given to fields, by unique field name. */
    public Map<String, String> getFieldRenames() { return fieldRenames; }

    public void setFieldRenames(Map<String, String> fieldRenames) { this.fieldRenames = fieldRenames; }
}
