// Stand-in for the platform's filter-scheme column on a base-data field.
package kd.bos.filter;

public class SchemeBaseDataFilterColumn extends SchemeFilterColumn {
    public SchemeBaseDataFilterColumn(String fieldName) { super(fieldName); }
}
