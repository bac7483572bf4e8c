/*
 * Holds one condition of a target-table clear range as a plain mutable bean with a no-arg
 * constructor and a getter and setter for each field, which is what a JSON binder needs to rebuild
 * each list element. It has no logic of its own; combining the conditions is left to the caller.
 */
package kd.epm.epdm.business.etl.vo;

/**
 * 目标表清数范围的一个条件，以JSON列表存于任务的 clearrangevalue
 */
public class TableDataClearRange {

    /**
     * Stays 0 when the source JSON carries no id.
     */
    private long id;

    private String field;

    private String name;

    private String dataType;

    /**
     * 比较符，如 "=", "in"
     */
    private String compareType;

    private String value;

    /**
     * 引用参数的值，如 &lt;%org_number%&gt;
     */
    private String paramValue;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    /**
     * Returns the literal operand, while a reference to a parameter is kept apart in paramValue.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
