// Stand-in for the base-services handler of permissions on a referenced data model (fields left, rows allowed).
package kd.epm.epbs.business.permission.data.handler;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;

public abstract class AbstractRefModelHanler<T> {
    protected IPermContext ctx;
    protected Long refModelId;
    protected T fields;
    protected QFilter qf;

    public void init(IPermContext ctx, Long refModelId) {
        this.ctx = ctx;
        this.refModelId = refModelId;
    }

    /** Applies one permission item of the user's permission sets. */
    public abstract void handle(RefModelPermValItem item);

    public abstract QFilter getQFilter();

    /** The fields left after the handled items. */
    public T getFields() {
        return fields;
    }
}
