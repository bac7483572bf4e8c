/*
 * Implements the check micro-service interface. Every method returns an empty collection or null
 * except getPeriodMapping, which reads a member-mapping scheme to map accounting-period numbers to
 * target year and period members. getPeriodMapping checks the configuration step by step and
 * throws a business exception naming the plan or mapping scheme at the first gap. It then resolves
 * the source fnumber field and the target year and period fields and scans the mapping rows. The
 * result is held in ThreadCache under a key built from the plan id.
 */
package kd.epm.epdm.business.check.factory.msservice;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.SrcRange;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

public class EmrCheckMsServiceImpl implements ICheckMsService {

    @Override
    public Map<Long, MemberTreeNode> invokeQueryEntityMember(QueryMemberDTO queryMemberDTO) {
        return Collections.emptyMap();
    }

    @Override
    public List<String> invokeQueryProcssMember(QueryMemberDTO queryMemberDTO) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Map<String, MemberTreeNode>> invokeQueryMinCommonParentEntity(QueryMemberDTO queryMemberDTO,
                                                                                     Collection<Pair<String, String>> orgNumPair) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Object> invokePushAdjustEntry(QueryMemberDTO queryMemberDTO, Map<String, Object> createParam) {
        return Collections.emptyMap();
    }

    /**
     * Returns null rather than an empty OperationResult, so callers must check for null.
     */
    @Override
    public OperationResult invokeBackAdjustEntry(QueryMemberDTO queryMemberDTO, Map<String, Object> createParam) {
        return null;
    }

    @Override
    public Map<String, Field> getEntryModelSyncFields(String modeltype, long modelid, String modelbasetype, MDModel epbsModel) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Pair<String, String>> getPeriodMapping(OrgStructPlan orgStructPlan) {
        // A null plan yields an empty mutable map without touching the cache.
        if (orgStructPlan == null) {
            return new HashMap<>(16);
        }
        // The lambda builds the map when the key made of the method name and plan id has no cached
        // value; any business exception it throws reaches the caller.
        Map<String, Pair<String, String>> map = (Map<String, Pair<String, String>>) ThreadCache.get("getPeriodMapping" + orgStructPlan.getId(), () -> {
            Map<String, Pair<String, String>> result = new HashMap<>(16);
            if (!QueryServiceHelper.exists("epdm_dimembermap", orgStructPlan.getMemberMapId())) {
                throw new KDBizException(ResManager.loadKDString("架构方案%s未配置期间映射。", "EmrCheckMsServiceImpl_1", "epm-epml-business", new Object[]{orgStructPlan.getNumber()}));
            }
            MemberMap memberMap = DIMemberMapHelper.get().queryMemberMap(orgStructPlan.getMemberMapId());
            // Only source ranges whose source model is the preset period model are fetched, and
            // just the first of them is used.
            List<SrcRange> srcModels = DIMemberMapHelper.get().querySrcRanges(orgStructPlan.getMemberMapId(), new QFilter("srcmodel", "=", DataModelPresetEnum.T_EPML_PERIOD.getId()));
            if (srcModels.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("映射方案%s未配置会计期间映射。", "EmrCheckMsServiceImpl_2", "epm-epml-business", new Object[]{memberMap.getNumber()}));
            }
            SrcRange srcRange = srcModels.get(0);
            // The source model must declare fnumber, because the id of that field is what picks
            // the source period entry in each mapping row below.
            if (srcRange.getSrcmodel() == null || srcRange.getSrcmodel().getFields() == null || !srcRange.getSrcmodel().getFields().contains("fnumber")) {
                throw new KDBizException(ResManager.loadKDString("映射方案%s未配置会计期间fnumber字段映射。", "EmrCheckMsServiceImpl_3", "epm-epml-business", new Object[]{memberMap.getNumber()}));
            }
            List<FieldInfo> srcFields = DIMemberMapHelper.get().getDataModelFields(srcRange.getSrcmodel().getModeltype(), srcRange.getSrcmodel().getModelid(), srcRange.getSrcmodel().getModelbasetype(), srcRange.getSrcmodel().getMdModel());
            FieldInfo srcPeriodFieldInfo = srcFields.stream().filter(e -> "fnumber".equals(e.getNumber())).findFirst().orElse(null);
            if (srcPeriodFieldInfo == null) {
                throw new KDBizException(ResManager.loadKDString("映射方案%s未配置会计期间fnumber字段映射。", "EmrCheckMsServiceImpl_3", "epm-epml-business", new Object[]{memberMap.getNumber()}));
            }
            // The target model's number is initialised before its fields are listed. Year and
            // period dimensions come from its business model domain, taking the first dimension of
            // each type.
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(orgStructPlan.getTarModelId());
            DIIntegrationUtil.initModelNumber(mdModel);
            List<FieldInfo> dimFields = DIMemberMapHelper.get().getDataModelFields(orgStructPlan.getModelType().getForm(), orgStructPlan.getTarModelId(), orgStructPlan.getTarModelBaseType(), mdModel);
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(mdModel.getModelId());
            BizModelBean bizModel = modelCache.getBizModelById(mdModel.getBusModelId());
            BizModelDomainBean domain = modelCache.getBizModelDomainById(bizModel.getBizModelDomainId());
            DimensionBean yearDimBean = domain.getDimensionBeans(DimTypeEnum.Year).isEmpty() ? null : domain.getDimensionBeans(DimTypeEnum.Year).get(0);
            DimensionBean periodDimBean = domain.getDimensionBeans(DimTypeEnum.Period).isEmpty() ? null : domain.getDimensionBeans(DimTypeEnum.Period).get(0);
            if (yearDimBean == null || periodDimBean == null) {
                throw new KDBizException(ResManager.loadKDString("架构方案%s配置的目标体系未找到财年期间维度。", "EmrCheckMsServiceImpl_4", "epm-epml-business", new Object[]{orgStructPlan.getNumber()}));
            }
            // Matching dimension numbers against the target field numbers gives the field ids that
            // select target entries in each row.
            FieldInfo yearFieldInfo = dimFields.stream().filter(e -> yearDimBean.getNumber().equals(e.getNumber())).findFirst().orElse(null);
            FieldInfo periodFieldInfo = dimFields.stream().filter(e -> periodDimBean.getNumber().equals(e.getNumber())).findFirst().orElse(null);
            if (yearFieldInfo == null || periodFieldInfo == null) {
                throw new KDBizException(ResManager.loadKDString("架构方案%s配置的目标体系未找到财年期间维度。", "EmrCheckMsServiceImpl_4", "epm-epml-business", new Object[]{orgStructPlan.getNumber()}));
            }
            List<DynamicObject> dynamicObjects = DIMemberMapHelper.get().loadGroupmap(Collections.singleton(srcRange.getId()));
            if (dynamicObjects.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("映射方案%s未配置会计期间映射。", "EmrCheckMsServiceImpl_2", "epm-epml-business", new Object[]{memberMap.getNumber()}));
            }
            // In each row, the source entry on the fnumber field gives the key, and the target
            // entries on the period and year fields give the value; rows lacking any of the three
            // are skipped. A row with source A, year Y and period P adds A -> (Y, P), and a source
            // number found in several rows keeps the last pair.
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject rowDyn = dynamicObjects.get(i);
                DynamicObject srcPeriod = rowDyn.getDynamicObjectCollection("isgroupsrcmapentry").stream().filter(e -> e.getLong("srcdimension") == (srcPeriodFieldInfo.getId())).findFirst().orElse(null);
                DynamicObject tarPeriod = rowDyn.getDynamicObjectCollection("isgrouptargmapentry").stream().filter(e -> e.getLong("tardimension") == periodFieldInfo.getId()).findFirst().orElse(null);
                DynamicObject tarYear = rowDyn.getDynamicObjectCollection("isgrouptargmapentry").stream().filter(e -> e.getLong("tardimension") == yearFieldInfo.getId()).findFirst().orElse(null);
                if (srcPeriod == null || tarPeriod == null || tarYear == null) {
                    continue;
                }
                result.put(srcPeriod.getString("srcmembnumber"), Pair.onePair(tarYear.getString("tarmembnumber"), tarPeriod.getString("tarmembnumber")));
            }
            return result;
        });
        return map;
    }
}
