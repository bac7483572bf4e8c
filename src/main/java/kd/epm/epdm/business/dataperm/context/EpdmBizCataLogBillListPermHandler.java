/*
 * Widens the catalogs granted to a user so that they include every descendant catalog, then lets
 * the base handler work out the permitted ids from that wider set.
 */
package kd.epm.epdm.business.dataperm.context;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.BizCataLogBillListPermHandler;

/**
 * 数据模型目录列表权限：授权目录含其下级目录
 */
public class EpdmBizCataLogBillListPermHandler<T> extends BizCataLogBillListPermHandler<T> {

    public EpdmBizCataLogBillListPermHandler(String cataLogFormId, String listFormId) {
        super(cataLogFormId, listFormId);
    }

    @Override
    public Collection<Long> getRightIds(IPermContext ctx, Set<Long> permitted, Collection<Long> scope) {
        // LinkedHashSet keeps the granted catalogs first, in their original order. It also drops a
        // descendant that is already granted directly.
        Set<Long> catalogs = new LinkedHashSet<>(permitted);
        // An empty grant runs neither query, and the empty set still goes to the base handler.
        if (!permitted.isEmpty()) {
            for (DynamicObject catalog : QueryServiceHelper.query(cataLogFormId, "long_number",
                    new QFilter("id", "in", permitted).toArray())) {
                // Descendants are matched on the long_number prefix. For example, a catalog with
                // long number A/B adds A/B/C and A/B/C/D but not A/BC, because the pattern
                // requires the trailing slash.
                for (DynamicObject sub : QueryServiceHelper.query(cataLogFormId, "id",
                        new QFilter("long_number", "like", catalog.getString("long_number") + "/%").toArray())) {
                    catalogs.add(sub.getLong("id"));
                }
            }
        }
        return super.getRightIds(ctx, catalogs, scope);
    }
}
