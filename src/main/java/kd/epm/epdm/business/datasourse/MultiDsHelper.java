/*
 * Reads multi-dimensional data source records from epdm_ds_multi and turns them into field lists,
 * a model descriptor and business-model lookup data. Dimension rows in entryentity become
 * FieldInfo lists, either loaded by id or taken from an object the caller already holds; only the
 * second path checks for duplicates. Business-model ids on page rows are grouped by app and
 * resolved with one query per app. The results are keyed by the app_id string that
 * getBizModelInfoKey builds. A database link counts as the same account when it is typed self or
 * when the open API check accepts it.
 */
package kd.epm.epdm.business.datasourse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epdm.business.api.AppOpenApiHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.common.enums.form.EpdmDsMultiEnum;

/**
 * 多维数据源相关helper
 */
public class MultiDsHelper {

    /**
     * Returns a fresh instance on each call; the helper keeps no state between calls.
     */
    public static MultiDsHelper get() {
        return new MultiDsHelper();
    }


    /**
     * Loads the data source by id and maps each dimension row, in entry order, to a FieldInfo with
     * number, name, dimension id and type; duplicates are not checked here, unlike
     * getDimsFieldInfo.
     */
    public List<FieldInfo> getMultiDsFields(long multiDsId) {
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(multiDsId,"epdm_ds_multi");
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
        List<FieldInfo> fields = new ArrayList<>(entryentity.size());
        for(DynamicObject dimRow : entryentity){
            FieldInfo field = new FieldInfo();
            field.setNumber(dimRow.getString("dimnumber"));
            field.setName(dimRow.getString("dimname"));
            field.setId(dimRow.getLong("dimensionid"));
            field.setType(dimRow.getString("dimtype"));
            fields.add(field);
        }
        return fields;
    }

    public MDModel getMultiDsMDModel(long multiDsId) {
        // Cached per thread under a key built from the id, so repeated calls for id 5 in one
        // thread reuse the MDModel from the first load under getMultiDsMDModel_5.
        return (MDModel)ThreadCache.get("getMultiDsMDModel_"+multiDsId, () -> {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(multiDsId,"epdm_ds_multi");
            String app = dyn.getString("app");
            Long modelId = dyn.getLong("model.id");
            Long busModelId = dyn.getLong("bizmodelid");
            return new MDModel(app,modelId,busModelId);
        });
    }


    public Map<String, Tuple<String,String,String>> getBizModelInfo(DynamicObjectCollection pageData){
        Map<String, Tuple<String,String,String>> infoMap = new HashMap<>(pageData.size());
        // 查询所属业务模型
        Map<String, Set<Long>> appBizModelIds = new HashMap<>(2);
        for(DynamicObject row : pageData){
            Long bizModelId = row.getLong("bizmodelid");
            String app = row.getString("app");
            if(IDUtils.isNotNull(bizModelId)){
                appBizModelIds.computeIfAbsent(app, k -> new HashSet<>(16)).add(bizModelId);
            }
        }
        for(Map.Entry<String, Set<Long>> entry : appBizModelIds.entrySet()){
            // EMR apps read emr_bizmodel with business domain number and name; every other app
            // reads eb_dataset and gets empty domain strings, while rows without a business-model
            // id get no entry at all.
            boolean isEmr = AppTypeEnum.EMR.getAppNum().equals(entry.getKey()) ;
            String entityName = isEmr ? "emr_bizmodel" : "eb_dataset";
            String selectFields = isEmr ? "id,name,businessdomainid.number,businessdomainid.name" : "id,name";
            DynamicObjectCollection bizModelColl = QueryServiceHelper.query(entityName,selectFields,
                    new QFilter[]{new QFilter(EpdmDsMultiEnum.id.s(),"in", entry.getValue())});
            bizModelColl.stream().forEach(e->{
                String domainNum = isEmr ? e.getString("businessdomainid.number") : "";
                String domainName =isEmr ? e.getString("businessdomainid.name") : "";
                infoMap.put(getBizModelInfoKey(entry.getKey(),e.getLong("id")), Tuple.create(e.getString("name"), domainNum, domainName));
            });
        }
        return infoMap;
    }

    /**
     * For app "x" and id 12 the key is "x_12"; a null id gives "x_null".
     */
    public String getBizModelInfoKey(String app,Long bizModelId){
       return app+ "_" + bizModelId;
    }

    /**
     * A self-typed link short-circuits, so the open API account check runs only for other link
     * types.
     */
    public boolean isSameAccount(DynamicObject databaseLinkFull) {
        return isSelf(databaseLinkFull) || AppOpenApiHelper.get(null).checkCurrentAccountId(databaseLinkFull);
    }

    public boolean isSelf(DynamicObject databaseLinkFull){
        return "self".equals(databaseLinkFull.getString("database_type"));
    }

    public List<FieldInfo> getDimsFieldInfo(DynamicObject dsmulti) {
        DynamicObjectCollection dims = dsmulti.getDynamicObjectCollection("entryentity");
        List<FieldInfo> fields = new ArrayList<>(dims.size());
        for(DynamicObject dim : dims){
            FieldInfo fieldInfo = new FieldInfo(dim.getString("dimnumber"),dim.getString("dimname"));
            fields.add(fieldInfo);
        }

        //去重检查
        long size = fields.stream().map(e->e.getNumber()).distinct().count();
        // With dimension numbers A, B, A the distinct count is 2 against 3 fields, so the call
        // fails with a business exception.
        if(size != fields.size()){
           throw new KDBizException(ResManager.loadKDString("多维数据源维度字段存在重复，请维护正确的字段。","MultiDsHelper_1","epm-epml-business",new Object[0]));
        }
        return fields;
    }
}
