// Stand-in for the base-services handler of a list grouped by catalog: records in granted catalogs or created by the user.
package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.IPermContext;

public class BizCataLogBillListPermHandler<T> extends BizDataPermHandler {
    protected final String cataLogFormId;
    protected final String listFormId;
    private String refField = "catalog";
    private String creatorIdKey;

    public BizCataLogBillListPermHandler(String cataLogFormId, String listFormId) {
        this.cataLogFormId = cataLogFormId;
        this.listFormId = listFormId;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public void setCreatorIdKey(String creatorIdKey) {
        this.creatorIdKey = creatorIdKey;
    }

    /** permitted: the granted catalogs; scope: the catalogs looked at (null = all). */
    @Override
    public Collection<Long> getRightIds(IPermContext ctx, Set<Long> permitted, Collection<Long> scope) {
        Set<Long> catalogs = new HashSet<>(permitted);
        if (scope != null) {
            catalogs.retainAll(scope);
        }
        Set<Long> ids = new LinkedHashSet<>();
        QueryServiceHelper.query(listFormId, "id", new QFilter(refField, "in", catalogs).toArray()).forEach(r -> ids.add(r.getLong("id")));
        String creator = creatorIdKey == null ? null : creatorIdKey.replaceAll("_id$", "");
        if (creator != null && EntityMetadataCache.getDataEntityType(listFormId).getProperties().containsKey(creator)) {
            QFilter own = new QFilter(creator, "=", RequestContext.get().getCurrUserId());
            if (scope != null) {
                own.and(refField, "in", scope);
            }
            QueryServiceHelper.query(listFormId, "id", own.toArray()).forEach(r -> ids.add(r.getLong("id")));
        }
        return ids;
    }
}
