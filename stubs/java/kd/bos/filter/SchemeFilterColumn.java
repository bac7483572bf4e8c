// Stand-in for the platform's filter-scheme column of a list.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
    public SchemeFilterColumn(String fieldName) { super(fieldName); }
}
