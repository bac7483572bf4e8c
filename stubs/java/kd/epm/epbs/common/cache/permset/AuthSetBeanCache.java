// Stand-in for the base-services module's cache of an application's permission sets, read from the store:
// epbs_authset {number, root (application root id), entry users {user}, entry bizs {biznum}}.
package kd.epm.epbs.common.cache.permset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;

public class AuthSetBeanCache {
    private final Long rootId;

    public AuthSetBeanCache(Long rootId) {
        this.rootId = rootId;
    }

    /** The permission sets of the current user that cover the business object. */
    public Collection<MatchPermSetItem> hitBiz(String bizNum) {
        long user = RequestContext.get().getCurrUserId();
        List<MatchPermSetItem> items = new ArrayList<>();
        for (DynamicObject set : BusinessDataServiceHelper.load("epbs_authset", "id,number,users.user,bizs.biznum",
                new QFilter("root", "=", rootId).toArray())) {
            boolean hasUser = set.getDynamicObjectCollection("users").stream().anyMatch(u -> u.getLong("user") == user);
            boolean hasBiz = set.getDynamicObjectCollection("bizs").stream().anyMatch(b -> bizNum.equals(b.getString("biznum")));
            if (hasUser && hasBiz) {
                items.add(new MatchPermSetItem(set.getLong("id"), set.getString("number"), bizNum));
            }
        }
        return items;
    }
}
