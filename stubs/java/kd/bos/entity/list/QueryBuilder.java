// Stand-in for the platform's query of a list: its filters and order.
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private QFilter[] filters;
    private String orderBy;

    public QFilter[] getFilters() { return filters; }

    public void setFilters(QFilter[] filters) { this.filters = filters; }

    public String getOrderBy() { return orderBy; }
}
