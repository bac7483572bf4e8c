// Stand-in for the base-services data-permission cache: the data permissions of permission sets, read from the store:
// epbs_datapermitem {authset, biznum, permtype read|write|manage, members "id,id,..." (one member per dimension)} and
// epbs_refmodelperm {authset, refmodel, fields "hidden,field,keys", filter (QFilter.toSerializedString of allowed rows)}.
package kd.epm.epbs.business.permission.data.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

public class DataPermCacheHelper {

    /** Calls hit with each permission set and its data permissions; true when a call returned true. */
    public static boolean hitDataPerm(IPermContext ctx, Collection<MatchPermSetItem> items,
                                      BiFunction<MatchPermSetItem, Collection<DataPermTreeItem>, Boolean> hit) {
        boolean any = false;
        for (MatchPermSetItem item : items) {
            DataPermTreeItem tree = new DataPermTreeItem(values(item, Collections.singleton("write")));
            any |= Boolean.TRUE.equals(hit.apply(item, Collections.singletonList(tree)));
        }
        return any;
    }

    /** The first members of the values the sets grant for the kind of permission. */
    static Set<Long> getPermittedIds(Collection<MatchPermSetItem> items, DataPermTypeEnum type) {
        Collection<String> kinds;
        switch (type) {
            case ONLY_READ: kinds = Collections.singleton("read"); break;
            case WRITE: kinds = Collections.singleton("write"); break;
            case MANAGE: kinds = Collections.singleton("manage"); break;
            default: kinds = Arrays.asList("read", "write");
        }
        Set<Long> ids = new LinkedHashSet<>();
        items.forEach(item -> values(item, kinds).forEach(v -> ids.add(v.getMembs()[0].getMemId())));
        return ids;
    }

    /** The permission items on the referenced data model of the user's permission sets for the context's business object. */
    public static List<RefModelPermValItem> getRefModelPermItems(IPermContext ctx, Long refModelId) {
        List<RefModelPermValItem> list = new ArrayList<>();
        if (ctx.getBizNum() == null) {
            return list;
        }
        Set<Long> sets = ctx.getAuthSetCache().hitBiz(ctx.getBizNum()).stream().map(MatchPermSetItem::getPermSetId).collect(Collectors.toSet());
        for (DynamicObject row : QueryServiceHelper.query("epbs_refmodelperm", "authset,fields,filter",
                new QFilter("refmodel", "=", refModelId).toArray())) {
            if (sets.contains(row.getLong("authset"))) {
                Map<Long, String> fields = new LinkedHashMap<>();
                if (StringUtils.isNotEmpty(row.getString("fields"))) {
                    for (String f : row.getString("fields").split(",")) {
                        fields.put((long) fields.size(), f.trim());
                    }
                }
                String filter = row.getString("filter");
                list.add(new RefModelPermValItem(fields, StringUtils.isEmpty(filter) ? null : QFilter.fromSerializedString(filter)));
            }
        }
        return list;
    }

    private static List<DataPermValueItem> values(MatchPermSetItem item, Collection<String> kinds) {
        List<DataPermValueItem> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_datapermitem", "members", new QFilter("authset", "=", item.getPermSetId())
                .and("biznum", "=", item.getBizNum()).and("permtype", "in", kinds).toArray())) {
            list.add(new DataPermValueItem(Arrays.stream(row.getString("members").split(","))
                    .map(m -> new DataPermMemItem(Long.valueOf(m.trim()))).toArray(DataPermMemItem[]::new)));
        }
        return list;
    }
}
