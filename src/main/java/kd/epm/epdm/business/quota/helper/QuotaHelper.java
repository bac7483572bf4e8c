/*
 * Reads the dimensions of a multidimensional model and turns them into FieldInfo entries. The
 * dimensions come either from a business model (data set) in the metadata cache or straight from
 * the model's dimension records. getDims chooses the source from the app and the data set number,
 * and getDimsFieldInfo maps each result. buildFieldInfo does the same for one dimension map from
 * an open API. The single shared instance holds no state.
 */
package kd.epm.epdm.business.quota.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;

/**
 * 多维模型（体系+数据集）的维度信息
 */
public class QuotaHelper {

    private static final QuotaHelper INSTANCE = new QuotaHelper();

    public static QuotaHelper get() {
        return INSTANCE;
    }

    /**
     * 本环境多维模型数据集的维度（编码、名称、维度类型）
     */
    public List<FieldInfo> getDimsFieldInfo(String app, String modelNumber, String bizModelNumber) {
        List<FieldInfo> fields = new ArrayList<>(16);
        for (IBaseBizModelDim dim : getDims(app, modelNumber, bizModelNumber)) {
            FieldInfo field = new FieldInfo(dim.getNumber(), dim.getNameString());
            field.setId(dim.getId());
            // A dimension without an md dim type gets a null type instead of failing.
            field.setType(dim.getMdDimType() == null ? null : dim.getMdDimType().getType());
            fields.add(field);
        }
        return fields;
    }

    /**
     * 由开放接口返回的维度（number、name、mdDimType）构建字段
     */
    public FieldInfo buildFieldInfo(Map<String, Object> dim) {
        // Only number, name and type are set; unlike getDimsFieldInfo, no id is filled.
        FieldInfo field = new FieldInfo(D.s(dim.get("number")), D.s(dim.get("name")));
        field.setType(D.s(dim.get("mdDimType")));
        return field;
    }

    /**
     * 体系（按显示编码）下数据集（按编码）的维度，数据集不存在时为空；
     * 合并应用（扩展模型或无数据集）及未指定数据集时为体系自身的维度
     */
    public Collection<IBaseBizModelDim> getDims(String app, String modelNumber, String bizModelNumber) {
        // The model is matched on its display number. An unknown one throws.
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "id", new QFilter("shownumber", "=", modelNumber).toArray());
        if (model == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系%s不存在。", "QuotaHelper_1", "epm-epml-business"), modelNumber));
        }
        String bizEntity = DataModelHelper.getBizModelEntityId(app);
        boolean cm = AppTypeEnum.CM.getAppNum().equals(app);
        // An app without a business model entity is accepted only when it is CM, which never uses
        // that entity.
        if (bizEntity == null && !cm) {
            throw new KDBizException(String.format(ResManager.loadKDString("应用%s不支持查询维度。", "QuotaHelper_2", "epm-epml-business"), app));
        }
        // CM, or a blank data set number, reads the model's own dimensions. For example, app CM
        // with data set X still returns the model's dimensions, and X is ignored.
        if (cm || StringUtils.isEmpty(bizModelNumber)) {
            List<IBaseBizModelDim> dims = new ArrayList<>(16);
            for (DynamicObject dim : QueryServiceHelper.query("epbs_dimension", "id,number,name", new QFilter("model", "=", model.getLong("id")).toArray())) {
                // Only id, number and name come from the record; the other bean arguments stay
                // null or false.
                dims.add(new BizModelFieldBean(dim.getLong("id"), dim.getString("number"), dim.getString("name"), null, null, false, false));
            }
            return dims;
        }
        DynamicObject bizModel = QueryServiceHelper.queryOne(bizEntity, "id", new QFilter("number", "=", bizModelNumber).toArray());
        BizModelBean bean = bizModel == null ? null
                : EpbsModelCacheHelper.get(model.getLong("id")).getBizModelById(bizModel.getLong("id"));
        // An unknown data set number, or one the cache does not hold for this model, yields an
        // empty collection rather than an error.
        return bean == null ? Collections.emptyList() : bean.getBizModelDimCollection();
    }
}
