package kd.epm.epdm.business.etl.helper;

import com.google.common.base.Strings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.business.rules.enums.ScopeMemberTypeEnum;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.fieldrange.Dimension;
import kd.epm.epdm.business.fieldrange.Field;
import kd.epm.epdm.business.fieldrange.FieldRange;
import kd.epm.epdm.business.fieldrange.FieldRangeFormParam;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.fieldrange.MemberRange;
import kd.epm.epdm.business.fieldrange.Range;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * etl任务 的帮助
 *
 */
public class EPDMETLTaskHelper {

    /**
     * Maps a field rule's operator code, taken from the member number, to its display pattern.
     * Codes "0" and "1" both render as IN. For example, code "2" with range ab gives LIKE("ab").
     */
    private static final Map<String,String> OPER_MAP= MapInitHelper.ofMap("0", "IN(\"%s\")","1", "IN(\"%s\")","2", "LIKE(\"%s\")","3", "MORETHAN(\"%s\")","4", "LESSTHAN(\"%s\")");


    /**
     * 弹窗选择完成后回调事件 给清理数据范围赋值
     */
    public static void closedCallBackForEbRangeSelect(IFormView view, String valueStr) {
        if (valueStr != null) {
            List<Item> itemList = ObjectSerialUtil.parseObject4Nested(valueStr, List.class, new Class[]{
                    Item.class});
            IDataModel iDataModel = view.getModel();
            StringBuilder sb = new StringBuilder();
            for (Item item : itemList) {
                String itemVal = item.getValShowStr(true);
                if (!StringUtils.isNotEmpty(itemVal)) {
                    continue;
                }
                sb.append(itemVal).append(',');
                // Once the text passes 30 characters it is cut to exactly 30 and "..." is
                // appended, so the shown text is at most 33 characters. For example, 34
                // accumulated characters become 30 plus "...". Later items are not read.
                if (sb.length() > 30) {
                    sb.setLength(30);
                    sb.append("...");
                    break;
                }
            }
            // This drops the trailing separator only when the loop ended normally. Truncated text
            // ends with "..." and is left as is.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
                sb.setLength(sb.length() - 1);
            }
            // Only the short display text depends on the target. It goes to clearrange for
            // EMR-related targets and to otherdim otherwise.
            if (isEmrRelationTarget(view.getModel().getDataEntity())) {
                iDataModel.setValue("clearrange", sb.toString());
            } else {
                iDataModel.setValue("otherdim", sb.toString());
            }
            // The full serialized item list is always kept, so the range form can be reopened with
            // every item.
            iDataModel.setValue("clearrangevalue", valueStr);
        }
    }

    /**
     * 打开清理数据设置界面
     */
    public static void openClearDataPage(IFormView view, IFormPlugin plugin) {
        IDataModel model = view.getModel();
        FieldRangeFormParam fieldRangeFormParam = null;
        String targetAppNumber = (String) model.getValue("apptar");
        if (isEmr(targetAppNumber) || isEmrRelationTarget(model.getDataEntity())) {//模型管理(emr数据模型)
            fieldRangeFormParam = buildClearDataPageParam4Emr(view);
        } else if (isBgmd(targetAppNumber) || isBcm(targetAppNumber)) {//业务模型(基础模型 或者 通用模型)
            fieldRangeFormParam = buildClearDataPageParam4EbOrBcm(model, targetAppNumber);
        }
        if (fieldRangeFormParam != null) {
            // The callback key embeds the app number, so the close handler can tell which target
            // the result belongs to.
            fieldRangeFormParam.setCloseCallbackKey("clearrange_" + fieldRangeFormParam.getAppNumber());
            // 过滤后的参数
            DynamicObjectCollection params = model.getEntryEntity("params");
            // 参数编码
            List<String> paramNumbers = new ArrayList<>(16);
            // 参数名称
            Map<String, String> paramNames = new HashMap<>(16);
            // Only parameters with a number are passed on. A name is recorded only when it is
            // non-empty.
            if (params != null) {
                for (DynamicObject param : params) {
                    String paramNumber = param.getString("param_number");
                    if (StringUtils.isNotEmpty(paramNumber)) {
                        paramNumbers.add(paramNumber);
                        String paramName = param.getString("param_name");
                        if (StringUtils.isNotEmpty(paramName)) {
                            paramNames.put(paramNumber, paramName);
                        }
                    }
                }
            }
            fieldRangeFormParam.setParamNumbers(paramNumbers);
            fieldRangeFormParam.setParamNames(paramNames);
        }
        // Reached even when no parameter was built, for an unsupported target or missing model. In
        // that case the call returns without opening anything.
        openFieldRangeSettingForm(fieldRangeFormParam, view, plugin);
    }

    public static void openFieldRangeSettingForm(FieldRangeFormParam rangeFormParam, IFormView view, IFormPlugin plugin) {
        if (rangeFormParam == null || view == null || plugin == null) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epdm_fieldvalrange");
        formShowParameter.setCustomParam("RangeFormParam", SerializationUtils.toJsonString(rangeFormParam));
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, rangeFormParam.getCloseCallbackKey()));
        // Opened modally. The result comes back through the close callback on the given plugin.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }

    private static FieldRangeFormParam buildClearDataPageParam4Emr(IFormView formView) {
        IDataModel model = formView.getModel();
        FieldRangeFormParam fieldRangeFormParam = null;
        Long dataModelId = (Long) IDataModelUtils.getModelValue("datamodetar", model, "id");
        if (IDUtils.isEmptyLong(dataModelId)) {
            // With no data model chosen, only a tip is shown and null is returned.
            formView.showTipNotification(ResManager.loadKDString("请先选择数据模型。", "EtlTaskFormPlugin_39", "epm-epml-formplugin"));
        } else {
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel(dataModelId);
            if (mdModel != null) {
                fieldRangeFormParam = buildClearDataPageParam(model, AppTypeEnum.EMR.getAppNum(), mdModel.getModelId(), mdModel.getBusModelId());
            }
        }
        return fieldRangeFormParam;
    }


    private static FieldRangeFormParam buildClearDataPageParam(IDataModel model, String appNumber, Long modelId, Long bizModelId) {
        FieldRangeFormParam fieldRangeFormParam = null;
        // All four values are required. Otherwise null is returned and no range form opens.
        if (appNumber == null || modelId == null || bizModelId == null || model == null) {
            return fieldRangeFormParam;
        }
        ModelCache modelCache = ModelCacheHelper.get(modelId);
        if (modelCache != null) {
            AbstractBizModelBean bizModel = modelCache.getBizModelById(bizModelId);
            if (bizModel != null) {
                fieldRangeFormParam = new FieldRangeFormParam();
                fieldRangeFormParam.setBizModelId(bizModelId);
                fieldRangeFormParam.setModelId(modelId);
                fieldRangeFormParam.setAppNumber(appNumber);
                String cacheVal = (String) model.getValue("clearrangevalue");
                List<Item> oldItemList = parseRangeItemList(cacheVal, bizModel, appNumber);
                Set<String> oldItemKeySet = oldItemList.stream().map(Item::getNumber).collect(Collectors.toSet());
                // 将多加的字段和 维度加 进去
                Collection<IBaseBizModelDim> dimCollection = bizModel.getBizModelDimCollection();
                // Appends every business-model dimension not yet in the saved list, unselected, so
                // newly added dimensions and fields show up. Saved items whose dimension has since
                // been removed are kept. Dimension types other than NORMAL and EXDEND are not
                // added.
                for (IBaseBizModelDim dim : dimCollection) {
                    if (!oldItemKeySet.contains(dim.getNumber())) {
                        MDDimTypeEnum mdDimType = dim.getMdDimType();
                        if (mdDimType == MDDimTypeEnum.NORMAL) {
                            oldItemList.add(new Dimension(dim.getNumber(), dim.getNameString(), Boolean.FALSE));
                        } else if (mdDimType == MDDimTypeEnum.EXDEND) {
                            oldItemList.add(new Field(dim.getNumber(), dim.getNameString(), Boolean.FALSE));
                        }
                    }
                }
                // With no items, fieldListStr stays unset rather than holding an empty JSON array.
                if (!oldItemList.isEmpty()) {
                    fieldRangeFormParam.setFieldListStr(ObjectSerialUtil.toJson4Nested(oldItemList, List.class, new Class[]{Item.class}));
                }
            }
        }
        return fieldRangeFormParam;
    }


    public static List<Item> parseRangeItemList(String cacheVal, AbstractBizModelBean bizModel, String appNumber) {
        List<Item> itemList = null;
        if (StringUtils.isNotEmpty(cacheVal)) {
            try {
                // Item lists in the current format carry "@type" markers. Text without them is the
                // older RuleScopeDim JSON array, which is converted only for EMR. For other apps
                // it yields an empty list.
                boolean isNew = cacheVal.contains("@type");
                if (isNew) {
                    itemList = ObjectSerialUtil.parseObject4Nested(cacheVal, List.class, new Class[]{Item.class});
                } else if (isEmr(appNumber)) {
                    itemList = updateEmrRangeItemList(cacheVal, bizModel);
                }
            } catch (Exception e) {
                //ignore
            }
        }
        // Never returns null. Parse failures, unconverted old text and empty input all give an
        // empty, mutable list that callers can append to.
        if (itemList == null) {
            itemList = new ArrayList<>(16);
        }
        return itemList;
    }


    /**
     * Returns null for empty input, a null bizModel, unparseable JSON, or any member whose numeric
     * fields fail to parse. A single bad member discards the whole list. Rule dimensions that no
     * longer exist in the business model are skipped.
     */
    public static List<Item> updateEmrRangeItemList(String cacheVal, AbstractBizModelBean bizModel) {
        List<Item> itemList = null;
        if (StringUtils.isNotEmpty(cacheVal)) {
            //旧格式字符串（不含@type），转换成新的格式
            try {
                List<RuleScopeDim> ruleScopeDims = JSONUtils.parseArray(cacheVal, RuleScopeDim.class);
                if (ruleScopeDims != null && bizModel != null) {
                    itemList = new ArrayList<>(ruleScopeDims.size());
                    for (RuleScopeDim ruleScopeDim : ruleScopeDims) {
                        IBaseBizModelDim bizModelDim = bizModel.getBizModelDim(ruleScopeDim.getFieldNumber());
                        if (bizModelDim != null) {
                            Item item = null;
                            List<Range> memberRangeList = new ArrayList<>(16);
                            List<RuleMember> members = ruleScopeDim.getMembers();
                            if (bizModelDim.getMdDimType() == MDDimTypeEnum.EXDEND) {
                                item = new Field(bizModelDim.getNumber(), bizModelDim.getNameString(), Boolean.FALSE);
                                if (CollectionUtils.isNotEmpty(members)) {
                                    for (RuleMember member : members) {
                                        FieldRange fieldRange = new FieldRange();
                                        fieldRange.setValueStr(member.getName());
                                        // For field members, the member number holds the integer
                                        // scope code. A non-numeric number aborts the whole
                                        // conversion.
                                        fieldRange.setScope(Integer.parseInt(member.getNumber()));
                                        memberRangeList.add(fieldRange);
                                    }
                                }
                            } else if (bizModelDim.getMdDimType() == MDDimTypeEnum.NORMAL) {
                                item = new Dimension(bizModelDim.getNumber(), bizModelDim.getNameString(), Boolean.FALSE);
                                if (CollectionUtils.isNotEmpty(members)) {
                                    for (RuleMember member : members) {
                                        MemberRange memberRange = new MemberRange();
                                        memberRange.setMemberId(IDUtils.toLong(member.getId()));
                                        memberRange.setMemberNumber(member.getNumber());
                                        memberRange.setMemberName(member.getName());
                                        // For dimension members, range and type must both be
                                        // integer strings.
                                        memberRange.setScope(Integer.parseInt(member.getRange()));
                                        memberRange.setType(Integer.parseInt(member.getType()));
                                        memberRangeList.add(memberRange);
                                    }
                                }
                            }
                            if (item != null) {
                                item.setValList(memberRangeList);
                                itemList.add(item);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                itemList = null; // 解析报错 返回null
            }
        }
        return itemList;
    }


    public static Long getBizModelId(Object obj, String appNumber, String datasetKey, String dataModelKey) {
        DynamicObject object = null;
        Long bizModelId = null;
        if (obj instanceof DynamicObject) {
            object = (DynamicObject) obj;
        } else if (obj instanceof IDataModel) {
            IDataModel model = (IDataModel) obj;
            object = model.getDataEntity();
        }
        if (object != null) {
            if (isBgmd(appNumber) || isBcm(appNumber)) {
                // Dataset-based apps read "<datasetKey>_id", or the entity's own id when no key is
                // given.
                bizModelId = object.getLong(datasetKey == null ? "id" : (datasetKey + "_id"));
            } else if (isEmr(appNumber)) {
                Long dataModelId = object.getLong(dataModelKey == null ? "id" : (dataModelKey + "_id"));
                // EMR stores a data model id, which still has to be resolved to its business
                // model.
                bizModelId = getEmrBizModelId(dataModelId);
            }
        }
        return bizModelId;
    }

    public static Long getEmrBizModelId(Long dataModelId) {
        // Returns 0, not null, when the id is empty or no model extension is found. Apps that
        // match no branch in getBizModelId get null.
        Long bizModelId = 0L;
        if (IDUtils.isNotEmptyLong(dataModelId)) {
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel(dataModelId);
            if (mdModel != null) {
                bizModelId = mdModel.getBusModelId();
            }
        }
        return bizModelId;
    }

    private static FieldRangeFormParam buildClearDataPageParam4EbOrBcm(IDataModel model, String appNumber) {
        Long modelId = (Long) model.getValue("modeltar_id");
        Long bizModelId = (Long) model.getValue("bizmodeltar_basedata_id");
        return buildClearDataPageParam(model, appNumber, modelId, bizModelId);
    }

    /**
     * 根据底层单据规则生成规则数组
     * @param collection 底层单据分录集合
     * @return 规则
     */
    public static List<RuleScopeDim> createFromDoc(DynamicObjectCollection collection) {
        List<RuleScopeDim> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(collection)) {
            return result;
        }
        // Keyed by rule id, so each row contributes at most one scope. Insertion order keeps the
        // entries in row order.
        Map<String,RuleScopeDim> scopeDims = new LinkedHashMap<>(16);
        for (DynamicObject obj : collection) {
            RuleScopeDim scopeDim = new RuleScopeDim();
            long id = obj.getLong("id");
            //规则id
            scopeDim.setId(Long.toString(id));
            scopeDim.setName(obj.getString("name"));
            scopeDim.setFieldNumber(obj.getString("number"));
            String memberStr = obj.getString("memberstr");
            String memberName = obj.getString("members");
            if (Strings.isNullOrEmpty(memberName) || Strings.isNullOrEmpty(memberStr)) {
                //维度规则 成员和排除都是空 不做参考
            }else {
                RuleScopeDim dim = JSONUtils.parse(memberStr, RuleScopeDim.class);
                if(dim==null || dim.getMembers()==null){
                    // Unreadable member JSON skips the whole row, including its fieldstr rules.
                    continue;
                }
                if ((dim.getMembers() != null  &&!dim.getMembers().isEmpty() )
                        ||
                        (dim.getExcepts() != null  &&!dim.getExcepts().isEmpty())
                ) {
                    scopeDim.setMembers(dim.getMembers());
                    scopeDim.setExcepts(dim.getExcepts());
                    //规则维度编码
                    scopeDim.setNumber(obj.getString("dimnumber"));
                    scopeDims.put(scopeDim.getId(),scopeDim);
                }
            }
            String fieldStr = obj.getString("fieldstr");
            if(StringUtils.isNotBlank(fieldStr)){
                // The flexible-field rules overwrite any members and excepts set from memberstr on
                // the same scope. Re-putting the same id keeps the entry's original position.
                RuleScopeDim fieldDim = JSONUtils.parse(fieldStr, RuleScopeDim.class);
                //数据集附加-灵活字段 将规则设置给 scopeDim
                scopeDim.setMembers(fieldDim.getMembers());
                scopeDim.setExcepts(fieldDim.getExcepts());
                // Field rules use the row's own number as the scope number, while dimension rules
                // use dimnumber.
                scopeDim.setNumber(obj.getString("number"));

                //实体维度成员和排除项都是空  不作参考
                if ((scopeDim.getMembers() != null  &&!scopeDim.getMembers().isEmpty() )
                        ||
                        (scopeDim.getExcepts() != null  &&!scopeDim.getExcepts().isEmpty())
                ) {
                    scopeDims.put(scopeDim.getId(),scopeDim);
                }

            }
        }
        result.addAll(scopeDims.values());
        return result;
    }



    /***
     * 取值范围转为显示文本
     */
    public static String convertRuleScopeDimToShowValue(List<RuleScopeDim> scopes) {
        // Null or empty input yields null, not an empty string.
        if(CollectionUtils.isEmpty(scopes)) {
            return null;
        }
        String str = scopes.stream().map(e -> {
            List<String> results = new ArrayList<>(16);
            String memberStr = getMemberStr(null,e.getMembers(),false);
            String exceptStr = getMemberStr(null,e.getExcepts(),true);
            if(StringUtils.isNotBlank(memberStr)) {
                results.add(memberStr);
            }
            if(StringUtils.isNotBlank(exceptStr)) {
                results.add(exceptStr);
            }
            String result = String.join(",",results);
            if(StringUtils.isBlank(result)) {
                return "";
            }
            // Each scope renders as name[members,excepts]. A scope with neither renders as "" and
            // is filtered out, so no empty brackets appear.
            return String.format("%s[%s]",e.getName(),result);
        }).filter(e-> StringUtils.isNotBlank(e)).collect(Collectors.joining(","));
        return str;
    }
    public static String getMemberStr(EpbsMemberCache epbsMemberCache ,List<RuleMember> members,boolean isExcept) {
        if(CollectionUtils.isEmpty(members)) {
            return "";
        }
        return members.stream().map(k->{
            String itemName = "";
            // A member with no type is treated as a flexible field.
            if(k.getType() == null || ScopeMemberTypeEnum.FIELD.getType().equals(k.getType())){
                //灵活字段
                if (StringUtils.isNotEmpty(k.getText())) {
                    itemName = k.getText();
                }else if (StringUtils.isNotEmpty(k.getRange())) {
                    // Unknown operator codes fall back to "%s", so the range is shown unchanged.
                    itemName =  String.format(OPER_MAP.getOrDefault(k.getNumber(),"%s"),k.getRange());
                }
            }else {
                //维度自定义
                if (StringUtils.isNotEmpty(k.getText())) {
                    itemName =  k.getText();
                }else {
                    // Shown as member name, a dot, then range name. In the excepts list the
                    // localized remove suffix is added.
                    itemName =  getRuleMemberName(epbsMemberCache,k)+'.'+ k.getRangeName();
                    if(isExcept){
                        itemName = ResManager.loadKDString("%s.移除","EPDMETLTaskHelper_33",
                                "epm-epml-business",itemName);
                    }
                }
            }
            return itemName;
        }).collect(Collectors.joining(","));
    }

    private static String getRuleMemberName(EpbsMemberCache epbsMemberCache,RuleMember ruleMember){
        if(ruleMember==null) return "";
        if(epbsMemberCache==null){
            // Without a member cache the stored name is used, falling back to the range text when
            // the name is blank.
            return StringUtils.isBlank(ruleMember.getName())?ruleMember.getRange():ruleMember.getName();
        }

        // With a cache the current member name is looked up by id, and the stored name is used
        // when the member is not found.
        MemberBean member = epbsMemberCache.getMember(LongUtil.toLong(ruleMember.getId()));
        return member==null ?ruleMember.getName(): member.getNameString();
    }

    /**
     * 是否需要清空单据
     */
    public static boolean isNeedClearTableData(DynamicObject taskInfo) {
        //勾选数据清空，清理条件不为空，目标模型类型为epdm，才进行清理单据
        if (taskInfo.getBoolean("preclear") && !StringUtils.isEmpty(taskInfo.getString("clearrangevalue"))) {
            Long mainModelId = taskInfo.getLong("datamodetar_id");
            Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainModelId));
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(idMap.get(mainModelId));
            // Returns false only when the resolved model belongs to another app. If no model
            // extension is found, it still returns true.
            if(mdModel != null && !mdModel.getApp().equals("epdm")) {
               return false;
            }
            return true;
        }
        return  false;
    }

    public static boolean isMultiDsSrcAndDataQuery(DynamicObject taskInfo) {
        // True only for a multi-source task whose link source is a multi-database link.
        return isMultiDsSrc(taskInfo) && isMultiDbLink(taskInfo.getDynamicObject("linksrc"));
    }

    public static boolean isScriptQuery(DynamicObject taskInfo){
        // A webapi source, a multi-source task without a multi-database link, or a GL business
        // object source all count as script queries.
        return "webapi".equals(taskInfo.getString("sourcetype")) ||
        (isMultiDsSrc(taskInfo) && !isMultiDbLink(taskInfo.getDynamicObject("linksrc"))) ||
                isGlBizObjectSrc(taskInfo);
    }


    /**
     * 获取取数ETL中的度量字段的id集合
     */
    public static Set<Long> getScopeExpressIds(Long modelId, Long bizModelId) {
        EpbsModelCache modelCache = ModelCacheHelper.get(modelId);
        // The model id must resolve to a cached model. Without a business model the result is an
        // empty set.
        BizModelBean bizModel = modelCache.getBizModelById(bizModelId);// 取数规则用到的对象
        Set<Long> expressIds = new HashSet<>(16);
        if (bizModel != null) {
            bizModel.getBizModelDimMap().forEach((k, dim) -> {
                //只取度量字段
                BizModelFieldBean bizModelBean = (BizModelFieldBean) dim;
                if (bizModelBean.isMetric()) {
                    //保存度量的id
                    expressIds.add(bizModelBean.getId());
                }
            });
        }
        return expressIds;
    }
}
