// Stand-in for the platform's column of a list.
package kd.bos.list;

public interface IListColumn {
    String getFieldName();

    /** Odd when the user shows the column, even when the user hid it. */
    int getUserVisible();
}
