// Stand-in for the platform's filter column of a list.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {
    private final String fieldName;
    private LocaleString caption;

    public FilterColumn(String fieldName) { this.fieldName = fieldName; }

    public String getFieldName() { return fieldName; }

    public void setCaption(LocaleString caption) { this.caption = caption; }
}
