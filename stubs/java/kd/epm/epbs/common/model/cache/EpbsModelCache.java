// Stand-in for the base-services module's model cache, read from the store: business models (emr_bizmodel with
// fields model, datamodel, type, isextmulti, businessdomainid and entry dims {number, name, mddimtype, datatype,
// fromdomain, metric}), budget data sets (eb_dataset with model and the same dims), business domains
// (emr_businessdomain with entry dimensions {number, name, dimtype}) and members (see EpbsMemberCache).
package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

public class EpbsModelCache implements ModelCache {
    private final Long modelId;

    public EpbsModelCache(Long modelId) {
        this.modelId = modelId;
    }

    /** The business model (or budget data set) of this model with the id; null when there is none. */
    @Override
    public BizModelBean getBizModelById(Long bizModelId) {
        QFilter[] filters = {new QFilter("id", "=", bizModelId), new QFilter("model", "=", modelId)};
        DynamicObject o = BusinessDataServiceHelper.loadSingle("emr_bizmodel", filters);
        o = o != null ? o : BusinessDataServiceHelper.loadSingle("eb_dataset", filters);
        if (o == null) {
            return null;
        }
        boolean emr = o.containsProperty("type");
        BizModelBean bean = new BizModelBean(o.getLong("id"), o.getString("number"), o.getString("name"), emr ? o.getString("type") : null,
                emr && o.getBoolean("isextmulti"), emr ? o.getLong("businessdomainid_id") : 0L, emr ? o.getLong("datamodel") : 0L);
        for (DynamicObject d : o.getDynamicObjectCollection("dims")) {
            MDDimTypeEnum mdType = null;
            for (MDDimTypeEnum t : MDDimTypeEnum.values()) {
                mdType = t.getType().equals(d.getString("mddimtype")) ? t : mdType;
            }
            bean.addDim(new BizModelFieldBean(d.getLong("id"), d.getString("number"), d.getString("name"), mdType,
                    BizModelErDataTypeEnum.getBizModelErTypeEnum(d.getString("datatype")), d.getBoolean("fromdomain"),
                    d.getBoolean("metric")));
        }
        return bean;
    }

    /** The member of the model's dimension with the number; null when there is none. */
    public MemberBean getMemberByNumber(String dimension, String number) {
        return new EpbsMemberCache(modelId).getMemberByNumber(dimension, number);
    }

    /** The business domain with the id; null when there is none. */
    public BizModelDomainBean getBizModelDomainById(Long domainId) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle("emr_businessdomain", new QFilter("id", "=", domainId).toArray());
        if (o == null) {
            return null;
        }
        BizModelDomainBean bean = new BizModelDomainBean(o.getLong("id"), o.getString("number"), o.getString("name"));
        for (DynamicObject d : o.getDynamicObjectCollection("dimensions")) {
            bean.addDimension(new DimensionBean(d.getLong("id"), d.getString("number"), d.getString("name"),
                    DimTypeEnum.valueOf(d.getString("dimtype"))));
        }
        return bean;
    }
}
