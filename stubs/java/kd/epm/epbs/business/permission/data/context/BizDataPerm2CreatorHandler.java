// Stand-in for the base-services default data-permission handler: the granted records, plus those the user created.
package kd.epm.epbs.business.permission.data.context;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.handler.BizDataPermHandler;

public class BizDataPerm2CreatorHandler extends BizDataPermHandler {
    private String creatorField;

    public void setCreatorField(String creatorField) {
        this.creatorField = creatorField;
    }

    @Override
    public Collection<Long> getRightIds(IPermContext ctx, Set<Long> permitted, Collection<Long> scope) {
        Set<Long> ids = new LinkedHashSet<>(permitted);
        if (creatorField != null) {
            QueryServiceHelper.query(ctx.getBizNum(), "id",
                    new QFilter(creatorField, "=", RequestContext.get().getCurrUserId()).toArray())
                    .forEach(r -> ids.add(r.getLong("id")));
        }
        if (scope != null) {
            ids.retainAll(scope);
        }
        return ids;
    }
}
