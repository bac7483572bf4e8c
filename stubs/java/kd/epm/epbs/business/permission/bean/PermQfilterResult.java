// Stand-in for the base-services result of a data-permission filter (all allowed, or the filter).
package kd.epm.epbs.business.permission.bean;

import kd.bos.orm.query.QFilter;

public class PermQfilterResult {
    private final boolean all;
    private final QFilter filter;

    public PermQfilterResult(boolean all, QFilter filter) {
        this.all = all;
        this.filter = filter;
    }

    public boolean isAll() {
        return all;
    }

    public QFilter getQFilter() {
        return filter;
    }
}
