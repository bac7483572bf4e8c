// Stand-in for the base-services module's settings of a tree built from an entity's rows (id, parent, name ...).
package kd.epm.epbs.common.tree;

import kd.bos.orm.query.QFilter;

public class DynamicTreeContext {
    private final String entity;
    private String selectFields = "id,number,name,parent";
    private String orderby;
    private QFilter[] qFilters;
    private String focusTreeId;

    public DynamicTreeContext(String entity) {
        this.entity = entity;
    }

    public String getEntity() { return entity; }

    public String getSelectFields() { return selectFields; }

    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }

    public String getOrderby() { return orderby; }

    public void setOrderby(String orderby) { this.orderby = orderby; }

    public QFilter[] getqFilters() { return qFilters; }

    public void setqFilters(QFilter[] qFilters) { this.qFilters = qFilters; }

    public void setFocusTreeId(String focusTreeId) { this.focusTreeId = focusTreeId; }
}
