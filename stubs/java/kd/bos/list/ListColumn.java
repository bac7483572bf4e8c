// Stand-in for the platform's column of a list showing one field.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String listFieldKey;
    private LocaleString caption;
    private int userVisible = 1;
    private boolean columnFilter;
    private boolean columnOrder;

    public String getFieldKey() { return listFieldKey; }

    @Override
    public String getFieldName() { return listFieldKey; }

    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }

    public LocaleString getCaption() { return caption; }

    public void setCaption(LocaleString caption) { this.caption = caption; }

    @Override
    public int getUserVisible() { return userVisible; }

    public void setUserVisible(int userVisible) { this.userVisible = userVisible; }

    /** Whether the column offers a filter on its values. */
    public boolean isColumnFilter() { return columnFilter; }

    public void setColumnFilter(boolean columnFilter) { this.columnFilter = columnFilter; }

    /** Whether the column can be sorted. */
    public boolean isColumnOrder() { return columnOrder; }

    public void setColumnOrder(boolean columnOrder) { this.columnOrder = columnOrder; }
}
