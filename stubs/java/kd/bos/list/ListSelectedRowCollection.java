// Stand-in for the platform's selected rows of a list: the primary keys of the rows.
package kd.bos.list;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<Object> {
    public Object[] getPrimaryKeyValues() { return toArray(); }
}
