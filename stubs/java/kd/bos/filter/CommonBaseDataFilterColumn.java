// Stand-in for the platform's common filter column on a base-data field, with its default value.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends FilterColumn {
    private String defaultValue;

    public CommonBaseDataFilterColumn(String fieldName) { super(fieldName); }

    public String getDefaultValue() { return defaultValue; }

    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
}
