// Stand-in for the base-services module's cache of a model's dimension members, read from the store
// (epbs_member {model, dimension (number of the dimension), number, name}).
package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.MemberBean;

public class EpbsMemberCache {
    private final Long modelId;

    public EpbsMemberCache(Long modelId) {
        this.modelId = modelId;
    }

    public MemberBean getMember(Long id) {
        return member(new QFilter("id", "=", id));
    }

    /** The member of the dimension with the number; null when there is none. */
    public MemberBean getMemberByNumber(String dimension, String number) {
        return member(new QFilter("dimension", "=", dimension).and("number", "=", number));
    }

    private MemberBean member(QFilter filter) {
        DynamicObject o = QueryServiceHelper.queryOne("epbs_member", "id,number,name",
                new QFilter[]{filter, new QFilter("model", "=", modelId)});
        return o == null ? null : new MemberBean(o.getLong("id"), o.getString("number"), o.getString("name"));
    }
}
