package kd.epm.epdm.business.etl.helper;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelSyncStructHelper;
import kd.epm.epdm.business.di.enums.BizObjectEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.etl.service.GenWebapiScriptService;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EPDMETLTaskHelper {


    private static String getBizObjectWebApiNumber(String bizObject) {
        // Five business objects share the "epm_gl_query" WebAPI number. Any other value, including
        // null, yields null.
        if (BizObjectEnum.GENERAL_VOUCHER.getValue().equals(bizObject) ||
                BizObjectEnum.SUBJECT_BALANCE.getValue().equals(bizObject) ||
                BizObjectEnum.CASH_FLOW.getValue().equals(bizObject) ||
                BizObjectEnum.GENERAL_AGING.getValue().equals(bizObject) ||
                BizObjectEnum.FA_ASSET_VALUE_CHANGE.getValue().equals(bizObject)
        ) {
            return "epm_gl_query";
        } else {
            return null;
        }
    }

    public static void deployMultiDsSrc(DynamicObject etlTaskInfo) {
        Long modelId = etlTaskInfo.getLong("modelsrc.id");
        Long bizModelId = etlTaskInfo.getLong("bizmodelsrcid");
        if (AppTypeEnum.EMR.getAppNum().equals(etlTaskInfo.getString("appsrc"))) {
            // An EMR source is rejected whenever isMultiAndNotExtModel returns false for this
            // model and business model.
            if (!isMultiAndNotExtModel(modelId, bizModelId)) {
                throw new KDBizException(ResManager.loadKDString("暂不支持来源为管报拓展多维模型。", "EPDMETLTaskHelper_26", "epm-epml-business"));
            }
        }

        // The check lowercases the names itself, so it does not depend on the lowercasing loops
        // below.
        multiDsSrcParamCheck(etlTaskInfo);

        DynamicObjectCollection paramColl = etlTaskInfo.getDynamicObjectCollection("params");
        for (DynamicObject param : paramColl) {
            // Parameter names are stored lowercased to match the member numbers, which are also
            // lowercased.
            String paramField = param.getString("param_number").toLowerCase(Locale.ROOT);
            param.set("param_number", paramField);
        }

        DynamicObjectCollection apiParamColl = etlTaskInfo.getDynamicObjectCollection("api_param");
        for (DynamicObject param : apiParamColl) {
            String paramField = param.getString("param_field_name").toLowerCase(Locale.ROOT);
            param.set("param_field_name", paramField);
        }

        // These defaults are used when the link source is not this data center. scenarioMember is
        // never replaced from the model.
        String yearMember = "year";
        String periodMember = "period";
        String scenarioMember = "scenario";

        DynamicObject linksrc = etlTaskInfo.getDynamicObject("linksrc");
        if (isSelf(linksrc)) {
            String app = etlTaskInfo.getString("appsrc");
            // get(0) takes the first member number. emptyException is true, so an empty list
            // throws a business error here rather than an index error.
            yearMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Year, true).get(0).toLowerCase(Locale.ROOT);
            periodMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Period, true).get(0).toLowerCase(Locale.ROOT);
        }

        // Loads one fixed WebAPI record by id. If it is missing, deployment stops here, before
        // anything on etlTaskInfo is saved.
        DynamicObject webApi = BusinessDataServiceHelper.loadSingle(2190744244187084800L, "isc_apic_webapi");
        if (webApi == null) {
            throw new KDBizException(ResManager.loadKDString("找不到对应WebAPI资源。", "EPDMETLTaskHelper_18", "epm-epml-business"));
        }

        etlTaskInfo.set("webapi", webApi);

        DynamicObjectCollection webApiDepends = etlTaskInfo.getDynamicObjectCollection("web_api_depends");
        // Clearing first leaves exactly one dependency row. Deploying the same task again replaces
        // the row instead of adding another.
        webApiDepends.clear();
        DynamicObject depends = webApiDepends.addNew();
        depends.set("depence_api", webApi);
        depends.set("depens_api_alias", "api_query");
        depends.set("depence_api_connector", "$src");

        GenWebapiScriptService genWebapiScriptService = new GenWebapiScriptService();
        // The script is generated only after the WebAPI, its dependency row and the lowercased
        // parameter names are set on etlTaskInfo, which genScript receives.
        etlTaskInfo.set("query_script_tag", genWebapiScriptService.genScript(etlTaskInfo, yearMember, periodMember, scenarioMember));

        // This single save persists every change made above: the lowercased names, webapi,
        // web_api_depends and query_script_tag.
        SaveServiceHelper.save(new DynamicObject[]{etlTaskInfo});
    }

    public static void multiDsSrcParamCheck(DynamicObject etlTaskInfo) {
        Map<String, DynamicObject> paramFieldMap = new HashMap<>(16);

        DynamicObjectCollection apiParamColl = etlTaskInfo.getDynamicObjectCollection("api_param");
        for (DynamicObject param : apiParamColl) {
            String paramField = param.getString("param_field_name").toLowerCase(Locale.ROOT);
            paramFieldMap.put(paramField, param);
        }

        String app = etlTaskInfo.getString("appsrc");
        // For BGMD sources, year and period both default to "budgetperiod", so the required set
        // holds that one name. Outside another data center, both are replaced by the model's own
        // member numbers.
        String yearMember = isBgmd(app) ? "budgetperiod" : "year";
        String periodMember = isBgmd(app) ? "budgetperiod" : "period";
        String scenarioMember = "scenario";
        String entityMember = "entity";

        if (!srcIsOtherDataCenter(etlTaskInfo)) {
            Long modelId = etlTaskInfo.getLong("modelsrc.id");
            Long bizModelId = etlTaskInfo.getLong("bizmodelsrcid");

            yearMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Year, true).get(0).toLowerCase(Locale.ROOT);
            periodMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Period, true).get(0).toLowerCase(Locale.ROOT);
        }

        // EMR and BGMD need year and period parameters, and BCM needs year, period, scenario and
        // entity. Any other app passes with no required parameters. Keys are compared in
        // lowercase.
        if (isEmr(app) || isBgmd(app)) {
            if (!paramFieldMap.keySet().containsAll(Lists.newArrayList(new String[]{yearMember, periodMember}))) {
                throw new KDBizException(ResManager.loadKDString("查询参数里须包含财年和期间。", "EPDMETLTaskHelper_17", "epm-epml-business"));
            }
        } else if (isBcm(app)) {
            if (!paramFieldMap.keySet().containsAll(
                    Lists.newArrayList(new String[]{yearMember, periodMember, scenarioMember, entityMember}))) {
                throw new KDBizException(ResManager.loadKDString("查询参数须包含财年、期间、情景、组织。", "EPDMETLTaskHelper_20", "epm-epml-business"));
            }
        }
    }


    public static void srcDefaultSettingVisible(IFormView view, IDataModel model) {
        if (isMultiDsTarget(model)) {
            String app = D.s(model.getValue("apptar"));
            Object extmodeltar_basedata = view.getModel().getValue("extmodeltar_basedata");

            // For EMR targets, and for CM targets with an extended model selected, the section is
            // always hidden.
            if (AppTypeEnum.EMR.getAppNum().equals(app)
                    || (AppTypeEnum.CM.getAppNum().equals(app) && extmodeltar_basedata != null)) {
                view.setVisible(false, new String[]{"srcdefaultsetting"});
            } else {
                boolean changeMappingViewBoolean = D.x(model.getValue("ischangeview"));
                String midTableViewCache = D.s(view.getPageCache().get("mid_table_view"));
                boolean changeMidTableView = D.x(midTableViewCache);
                // The section is hidden when ischangeview is set and the mid_table_view cache
                // entry is either null or reads as true. Otherwise it is shown.
                if (changeMappingViewBoolean && (null == midTableViewCache || changeMidTableView)) {
                    view.setVisible(false, new String[]{"srcdefaultsetting"});
                } else {
                    view.setVisible(true, new String[]{"srcdefaultsetting"});
                }
            }
        }
    }

    /**
     * 获取目标字段维度的对应关系
     */
    public static Map<String, String> getTarFieldDimType(Object obj) {
        DynamicObjectCollection tarFields;
        Long bizModelId;
        String appTar;
        if (obj instanceof IDataModel) {
            IDataModel model = (IDataModel) obj;
            tarFields = model.getEntryEntity("tar_fields");
            bizModelId = D.l(model.getValue("bizmodeltarid"));
            appTar = D.s(model.getValue("apptar"));
        } else if (obj instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) obj;
            tarFields = dy.getDynamicObjectCollection("tar_fields");
            bizModelId = dy.getLong("bizmodeltarid");
            appTar = dy.getString("apptar");
        } else {
            // Any argument that is neither an IDataModel nor a DynamicObject gives an empty map.
            return new HashMap<>(16);
        }
        Map<String, String> mdDimTypeMap = new HashMap<>(16);
        // If two target rows share a field name, the later row's dimension type wins.
        tarFields.forEach(tar -> mdDimTypeMap.put(tar.getString("field_name_tar"), tar.getString("mddimtype")));

        // 目标应用为管报
        if (AppTypeEnum.EMR.getAppNum().equalsIgnoreCase(appTar)) {
            DynamicObject bizModel = qryBizModelById(bizModelId, AppTypeEnum.EMR.getAppNum());
            // 扩展多维模型将fmoney字段的维度类型设为1
            if (bizModel != null && bizModel.getBoolean("isextmulti") && mdDimTypeMap.containsKey("fmoney")) {
                // This only overrides an fmoney entry that already exists. It never adds one.
                mdDimTypeMap.put("fmoney", "1");
            }
        }

        return mdDimTypeMap;
    }

    /**
     * 获取多维模型指定维度类型的成员编码，emptyException为true时结果为空则抛出异常
     */
    public static List<String> getDimMemberNum(Long modelId, Long bizModelId, String app, DimTypeEnum type, boolean emptyException) {
        List<String> memberNumList = DIIntegrationUtil.getDimenNumberByType(modelId, bizModelId, app, type);

        // When emptyException is false, an empty result is returned as it is and callers must
        // handle it.
        if (CollectionUtils.isEmpty(memberNumList) && emptyException) {
            throw new KDBizException(String.format(ResManager.loadKDString("多维模型找不到%1$s维度信息。", "EPDMETLTaskHelper_23", "epm-epml-business"),
                    type.getName().getLocaleString()));
        }

        return memberNumList;
    }

    /**
     * 通过业务模型id和应用类型查询业务模型
     *
     * @param bizModelId 业务模型id
     * @param appNum     应用编码
     * @return 业务模型
     */
    public static DynamicObject qryBizModelById(Long bizModelId, String appNum) {
        // 查询数据集
        // 数据集字段：id,number,name,cubenumber,isextmulti,type
        String entityName = "emr_bizmodel";
        // Returns null without querying when emr_bizmodel is absent or the id is 0.
        if (!IDataModelUtils.entryExists(entityName) || bizModelId == 0L) {
            return null;
        }
        // The cache key holds only the entity name and id, not appNum. Within one thread, a later
        // call with the same id and a different appNum gets the result cached by the first call.
        return (DynamicObject) ThreadCache.get(entityName + bizModelId,
                () -> {
                    if (AppTypeEnum.EMR.getAppNum().equals(appNum)) {
                        QFilter filter = new QFilter("id", "=", bizModelId);
                        DynamicObject bizModel = QueryServiceHelper.queryOne(entityName, "id,number,name,cubenumber,isextmulti,type", new QFilter[]{filter});
                        return bizModel;
                    } else if (AppTypeEnum.BGMD.getAppNum().equals(appNum)) {
                        return getEbBizModel(bizModelId);
                    } else if (AppTypeEnum.CM.getAppNum().equals(appNum)) {
                        return (DynamicObject) getBcmBizModel(bizModelId);
                    }
                    // An appNum other than EMR, BGMD or CM yields null, and that null is what gets
                    // cached.
                    return null;
                }
        );
    }

    protected static <T> T getBcmBizModel(Long bizModelId) {
        // A failed service call throws with the service's own message. On success, a new
        // eb_dataset object is built holding only number and name.
        EpbsOperationResult result = AppBizServiceHelper.proxy(AppTypeEnum.CM).getExtModelInfoById(bizModelId);
        if (result.isSuccess()) {
            Map<String, Object> data = (Map<String, Object>) result.getData();
            DynamicObject object=BusinessDataServiceHelper.newDynamicObject("eb_dataset");
            object.set("number",(String) data.get("number"));
            object.set("name",(String) data.get("name"));
            return (T) object;
        } else {
            throw new KDBizException(result.getMsg());
        }
    }

    public static QFilter getModelQFilter(IDataModel model, String appField, String modelIdField) {
        // This filter on id 0 is returned in place of a filter over real ids whenever app or model
        // is missing, or no data model is found.
        QFilter emptyFilter = new QFilter("id", "=", 0L);

        String app = D.s(model.getValue(appField));
        Long modelId = D.l(model.getValue(modelIdField));
        if (StringUtils.isEmpty(app) || modelId == 0L) {
            return emptyFilter;
        }

        Collection<Long> dmIds = DataModelServiceHelper.get().getDataModelIdByAppModel(ResourceTypeEnum.DataStruct, app, modelId);
        if (CollectionUtils.isEmpty(dmIds)) {
            return emptyFilter;
        }

        Map<Long, Long> dmIdMap = DataModelPresetHelper.getDataModelResMainIdMap(dmIds);
        // The filter uses the mapped main ids, the map's values, not the data model ids in dmIds.
        return new QFilter("id", "in", dmIdMap.values());
    }


    public static QFilter getDataModelQFilterOtherCenter(IDataModel model) {
        QFilter emptyFilter = new QFilter("id", "=", 0L);

        String app = D.s(model.getValue("appsrc"));
        if (StringUtils.isEmpty(app)) {
            return emptyFilter;
        }

        String catalog = DataModelSyncStructHelper.getCatalogByApp(app);

        // 筛选出该应用目录下类型为数据结构的资源
        QFilter qFilter = new QFilter("catalog", "=", D.l(catalog));
        // Only resources typed as data structures in the app's catalog are kept.
        qFilter.and(new QFilter("type.number", "=", ResourceTypeEnum.DataStruct.getNumber()));

        return qFilter;
    }

    /**
     * 更新业务模型id
     *
     * @param model        模型
     * @param dataModelIdField 数据模型mainId字段
     * @param bizModelIdField 业务模型id字段
     */
    public static void updateBizModelId(IDataModel model, String dataModelIdField, String bizModelIdField) {
        Long mainId = D.l(model.getValue(dataModelIdField));
        if (mainId == 0L) {
            model.setValue(bizModelIdField, 0L);
        }
        //通过模型mainId查询对应的mainId
        Map<Long, Long> dmIdMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainId));
        // An empty map resets the business model id to 0. If the key is missing, or no MDModel is
        // found, the field is left unchanged.
        if (dmIdMap.isEmpty()) {
            model.setValue(bizModelIdField, 0L);
        } else if (dmIdMap.containsKey(mainId)) {
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(dmIdMap.get(mainId));
            if (mdModel != null) {
                model.setValue(bizModelIdField, mdModel.getBusModelId());
            }
        }
    }


    public static DynamicObject getTargetDataModel(DynamicObject etlTaskInfo) {
        // A middle data model is used when the target is multi-dimensional, a member map exists,
        // or the target uses entries. Otherwise the direct target data model is used.
        if (isMultiDsTarget(etlTaskInfo) || hasMemberMap(etlTaskInfo) || isEntriesTarget(etlTaskInfo)) {
            return etlTaskInfo.getDynamicObject("datamodelmid");
        } else {
            return etlTaskInfo.getDynamicObject("datamodetar");
        }
    }


    /**
     * 获取管报、BCM、报表应用类型
     */
    public static List<ComboItem> initAppComboItem() {
        return initAppComboItem(Lists.newArrayList(AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.RPT));
    }

    /**
     * 获取经校验的应用类型下拉项
     */
    public static List<ComboItem> initAppComboItem(List<AppTypeEnum> appTypeEnums) {
        // Only app types that pass validation become combo items, in the order returned.
        List<AppTypeEnum> initAppList = DIMemberMapHelper.get().getAppTypesByValidate(appTypeEnums);
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (AppTypeEnum initApp : initAppList) {
            comboItems.add(new ComboItem(initApp.getDescWithLocale(), initApp.getAppNum()));
        }
        return comboItems;
    }


    public static boolean isBgmd(IDataModel dataModel, String appkey) {
        String app = (String) dataModel.getValue(appkey);
        return isBgmd(app);
    }

    public static boolean isBcm(IDataModel dataModel, String appkey) {
        String app = (String) dataModel.getValue(appkey);
        return isBcm(app);
    }

    public static String getAppNumber(Object object, boolean isTar) {
        String key = isTar ? "apptar" : "appsrc";
        String appNumber = null;
        if (object instanceof IDataModel) {
            appNumber = (String) ((IDataModel) object).getValue(key);
        } else if (object instanceof DynamicObject) {
            appNumber = ((DynamicObject) object).getString(key);
        }
        return appNumber;
    }


    public static boolean isEmr(IDataModel dataModel, String appFieldKey) {
        return isEmr((String) dataModel.getValue(appFieldKey));
    }

    public static boolean isEmr(String app) {
        return AppTypeEnum.EMR.getAppNum().equals(app);
    }

    public static boolean isBgmd(String app) {
        return DIMemberMapHelper.get().isEb(app);
    }

    public static boolean isBcm(String app) {
        return DIMemberMapHelper.get().isBcm(app);
    }


    /**
     * 校验基础资料是否为空
     *
     * @param formView                界面视图
     * @param ckey                    基础资料标识
     * @param msg                     错误信息
     * @param beforeF7SelectEvent     挂在F7填充之前的事件，若为null不做处理
     * @return true 基础资料不为空
     */
    public static boolean checkBasedataNotNull(IFormView formView, String ckey, String msg,
                                               BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject basedata = (DynamicObject) formView.getModel().getValue(ckey);

        // On a missing value, the tip is shown and any pending F7 selection is cancelled.
        if (basedata == null) {
            formView.showTipNotification(msg);
            if (null != beforeF7SelectEvent) {
                beforeF7SelectEvent.setCancel(true);
            }
            return false;
        }

        return true;
    }

    /**
     * 检查体系输入情况
     *
     * @param formView                界面视图
     * @param beforeF7SelectEvent     可为null
     * @return true 检查通过，体系已录入
     */
    public static boolean checkModelsrc(IFormView formView, BeforeF7SelectEvent beforeF7SelectEvent) {
        return checkModelsrc(formView, beforeF7SelectEvent, "modelsrc");
    }

    public static boolean checkModelsrc(IFormView formView, BeforeF7SelectEvent beforeF7SelectEvent, String ckey) {
        return checkBasedataNotNull(formView, ckey, ResManager.loadKDString("请填写体系信息。", "EPDMETLTaskHelper_12",
                "epm-epml-business"), beforeF7SelectEvent);
    }

    /**
     * 检查数据集字段录入情况
     *
     * @param formView                界面视图
     * @param beforeF7SelectEvent     可为null
     * @return true 检查通过，数据集已录入
     */
    public static boolean checkbizmodelsrcBasedata(IFormView formView, BeforeF7SelectEvent beforeF7SelectEvent) {
        return checkbizmodelsrcBasedata(formView, beforeF7SelectEvent, "bizmodelsrc_basedata");
    }

    public static boolean checkbizmodelsrcBasedata(IFormView formView, BeforeF7SelectEvent beforeF7SelectEvent, String ckey) {
        return checkBasedataNotNull(formView, ckey, ResManager.loadKDString("请选择数据集。", "EPDMETLTaskHelper_25",
                "epm-epml-business"), beforeF7SelectEvent);
    }


    public static String getBizModelNumber(DynamicObject etlTaskInfo) {
        DynamicObject linkSrc = etlTaskInfo.getDynamicObject("linksrc");
        String bizModelNumber = "";
        // A self link reads the number from eb_dataset through bizmodelsrcid. Any other link,
        // including a null one, reloads epdm_ds_multi by id to read bizmodelnum. An empty string
        // is returned when nothing is found.
        if (linkSrc != null && isSelf(linkSrc)) {
            // 本数据中心处理
            DynamicObject bizModel = getBizModelNumber(etlTaskInfo, "bizmodelsrcid");
            if (bizModel != null) {
                bizModelNumber = bizModel.getString("number");
            }
        } else {
            // 外部数据中心处理
            DynamicObject multiDs = etlTaskInfo.getDynamicObject("multidssrc");
            if (multiDs != null) {
                DynamicObject multiDsFull = BusinessDataServiceHelper.loadSingle(multiDs.getLong("id"), "epdm_ds_multi");
                if (multiDsFull != null) {
                    bizModelNumber = multiDsFull.getString("bizmodelnum");
                }
            }
        }
        return bizModelNumber;
    }

    public static DynamicObject getBizModelNumber(DynamicObject etlTaskInfo, String bizmodelField) {
        Long bizmodelsrcid = etlTaskInfo.getLong(bizmodelField);
        return getEbBizModel(bizmodelsrcid);
    }

    public static DynamicObject getEbBizModel(Long bizmodelid) {
        // Returns null without querying when IDUtils.isNull holds for the id.
        if (IDUtils.isNull(bizmodelid)) {
            return null;
        }
        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_dataset", "id,number,name", new QFilter("id", "=", bizmodelid).toArray());
        return bizModel;
    }
}
