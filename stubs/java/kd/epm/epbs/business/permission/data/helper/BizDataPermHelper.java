// Stand-in for the base-services data-permission helper. No restriction for an admin or when no permission set of
// the user covers the business object; otherwise the records the sets grant (see DataPermCacheHelper), as the
// context's handler maps them.
package kd.epm.epbs.business.permission.data.helper;

import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;

public class BizDataPermHelper {

    /** The ids (among ids, null = any) the user may use. */
    public static PermCollectionResult getBizIds(IPermContext ctx, Collection<Long> ids) {
        Collection<Long> right = rightIds(ctx, ids);
        return right == null ? new PermCollectionResult(true, ids) : new PermCollectionResult(false, right);
    }

    /** The filter on id of the records the user may use. */
    public static PermQfilterResult getSingleBizQfilter(IPermContext ctx, Collection<Long> ids) {
        Collection<Long> right = rightIds(ctx, ids);
        return right == null ? new PermQfilterResult(true, null) : new PermQfilterResult(false, new QFilter("id", "in", right));
    }

    /** The list records the user may see in the catalogs (null = all catalogs); null when unrestricted. */
    public static Collection<Long> getRightListsWithCatalog(BizTreeListPermContext ctx, Collection<Long> catalogIds) {
        return rightIds(ctx, catalogIds);
    }

    private static Collection<Long> rightIds(IPermContext ctx, Collection<Long> scope) {
        if (ctx.isAdmin()) {
            return null;
        }
        Collection<MatchPermSetItem> sets = ctx.getAuthSetCache().hitBiz(ctx.getBizNum());
        if (sets.isEmpty()) {
            return null;
        }
        return ctx.getBizHandler().getRightIds(ctx, DataPermCacheHelper.getPermittedIds(sets, ctx.getDataPermType()), scope);
    }
}
