// Stand-in for the base-services module's field of a node in an integrated model's flow.
package kd.epm.epbs.common.integratedmode;

import java.util.Map;

public class TableField {
    private String id;
    private String number;
    private String name;
    private String dataType;
    private Boolean required;
    private Boolean checked;
    private String fromTable;
    private Map<String, Object> memo;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDataType() { return dataType; }

    public void setDataType(String dataType) { this.dataType = dataType; }

    public Boolean getRequired() { return required; }

    public void setRequired(Boolean required) { this.required = required; }

    public Boolean getChecked() { return Boolean.TRUE.equals(checked); }

    public void setChecked(Boolean checked) { this.checked = checked; }

    public String getFromTable() { return fromTable; }

    public void setFromTable(String fromTable) { this.fromTable = fromTable; }

    /** Extra attributes of the field, e.g. "dataLen". */
    public Map<String, Object> getMemo() { return memo; }

    public void setMemo(Map<String, Object> memo) { this.memo = memo; }
}
