// Stand-in for the platform's column of a list showing one field.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String listFieldKey;
    private LocaleString caption;
    private int userVisible = 1;

    public String getFieldKey() { return listFieldKey; }

    @Override
    public String getFieldName() { return listFieldKey; }

    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }

    public LocaleString getCaption() { return caption; }

    public void setCaption(LocaleString caption) { this.caption = caption; }

    @Override
    public int getUserVisible() { return userVisible; }

    public void setUserVisible(int userVisible) { this.userVisible = userVisible; }
}
