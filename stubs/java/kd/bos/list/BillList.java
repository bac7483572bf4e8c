// Stand-in for the platform's list control: the entity it lists, the columns it shows, its filter and selected rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final EntityType entityType;
    private final List<IListColumn> showListColumns;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, EntityType entityType, List<IListColumn> showListColumns) {
        super(key);
        this.entityType = entityType;
        this.showListColumns = showListColumns;
    }

    public EntityType getEntityType() { return entityType; }

    /** A copy of the columns shown. */
    public List<IListColumn> getShowListColumns() { return new ArrayList<>(showListColumns); }

    public ListFilterParameter getFilterParameter() { return filterParameter; }

    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
}
