package kd.epm.epdm.business.etl.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.api.AppOpenApiHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelSyncStructHelper;
import kd.epm.epdm.business.di.enums.BizObjectEnum;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.service.GenBizObjectScriptService;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * UI and deployment helpers for ETL tasks. They fill the source or target field entries from
 * dimension data and deploy the task's source according to its app and source type.
 */
public class EPDMETLTaskHelper {

  protected static final Log log = LogFactory.getLog(EPDMETLTaskHelper.class);

  /**
   * 同步维度
   */
  public static void syncDim(IFormView view, IDataModel model, boolean isSrc) {
    //isSrc--true 来源；false 目标
    String linkField = isSrc ? "linksrc" : "linktar";
    String appField = isSrc ? "appsrc" : "apptar";
    String modelField = isSrc ? "modelsrc" : "modeltar";
    String bizModelField = isSrc ? "bizmodelsrcid" : "bizmodeltarid";
    String tarEntry = isSrc ? "api_result" : "tar_fields";
    String tarFieldName = isSrc ? "result_field_name" : "field_name_tar";
    String tarFieldLabel = isSrc ? "result_field_label" : "field_label_tar";
    String tarDataType = isSrc ? "result_data_type" : "data_type_tar";
    String bizmodel_basedata = isSrc ? "bizmodelsrc_basedata" : "bizmodeltar_basedata";

    DynamicObject link = (DynamicObject) model.getValue(linkField);
    if (link == null) {
      view.showTipNotification(
          ResManager.loadKDString("请先选择连接配置", "EPDMETLTaskHelper_10", "epm-epml-business"));
      return;
    }

    //来源为其他数据中心时，同步数据模型字段到源api结果列表
    if (isSrc && srcIsOtherDataCenter(model)) {
      String cubeNum = getCubeNumByStructNum(
          D.s(IDataModelUtils.getModelValue("datamodesrc", model, "number")));
      String entityId = getEntityIdByNumber(cubeNum);
      // The "0" check runs before the entry is cleared, so on this path the existing rows stay.
      // Later failures leave the entry empty instead.
      if (entityId.equals("0")) {
        view.showTipNotification(
            ResManager.loadKDString("维度信息为空", "EPDMETLTaskHelper_15", "epm-epml-business"));
        return;
      }
      model.deleteEntryData(tarEntry);
      JSONArray fieldsArray = DataModelServiceHelper.get()
          .getDataModelFields(D.l(entityId));
      if (fieldsArray.isEmpty()) {
        view.showTipNotification(
            ResManager.loadKDString("维度信息为空", "EPDMETLTaskHelper_15", "epm-epml-business"));
        return;
      }

      // Rows are created in one batch and filled by index. This relies on the entry having been
      // emptied just before, so that index i is row i.
      model.batchCreateNewEntryRow(tarEntry, fieldsArray.size());
      for (int i = 0; i < fieldsArray.size(); i++) {
        JSONObject jsonObject = (JSONObject) fieldsArray.get(i);
        model.setValue(tarFieldName, jsonObject.getString("field"), i);
        model.setValue(tarFieldLabel, jsonObject.getString("label"), i);
        model.setValue(tarDataType, jsonObject.getString("data_type"), i);
      }
      view.showSuccessNotification(
          ResManager.loadKDString("同步成功", "EPDMETLTaskHelper_14", "epm-epml-business"));
    } else {
      String app = D.s(model.getValue(appField));
      if (StringUtils.isEmpty(app)) {
        view.showTipNotification(
            ResManager.loadKDString("请先选择应用", "EPDMETLTaskHelper_11", "epm-epml-business"));
        return;
      }

      DynamicObject modelValue = (DynamicObject) model.getValue(modelField);
      if (modelValue == null) {
        view.showTipNotification(
            ResManager.loadKDString("请填写体系信息。", "EPDMETLTaskHelper_12", "epm-epml-business"));
        return;
      }

      DynamicObject bizModel = qryBizModelById(D.l(model.getValue(bizModelField)), app);
      // Only EMR requires a business model. Other apps continue with an empty business model
      // number.
      if (AppTypeEnum.EMR.getAppNum().equals(app) && bizModel == null) {
        view.showTipNotification(
            ResManager.loadKDString("请先填写多维模型信息", "EPDMETLTaskHelper_13", "epm-epml-business"));
        return;
      }

      String bizModelNum = bizModel == null ? "" : bizModel.getString("number");
      // For BGMD, the number from the base-data field replaces the business model's number.
      if (isBgmd(app)) {
        if (!checkbizmodelsrcBasedata(view, null, bizmodel_basedata)) {
          return;
        }
        DynamicObject bizmodel_basedataValue = (DynamicObject) model.getValue(bizmodel_basedata);
        bizModelNum = bizmodel_basedataValue.getString("number");
      } else if (isBcm(app) && !isSrc) { // 合并应用仅目标取扩展模型
        DynamicObject bizmodel_basedataValue = (DynamicObject) model.getValue("extmodeltar_basedata");
        if (bizmodel_basedataValue != null) {
          bizModelNum = bizmodel_basedataValue.getString("number");
        }
      }

      // The entry is cleared before querying, so an empty result leaves no stale rows behind.
      model.deleteEntryData(tarEntry);
      ArrayList<HashMap> dimsData = qryDims(EPDMConstant.getSelfLink(true), app, modelValue.getString("shownumber"),
          bizModelNum);
      if (CollectionUtils.isNotEmpty(dimsData)) {
        model.batchCreateNewEntryRow(tarEntry, dimsData.size());
        for (int i = 0; i < dimsData.size(); i++) {
          model.setValue(tarFieldName, dimsData.get(i).get("number"), i);
          model.setValue(tarFieldLabel, dimsData.get(i).get("name"), i);
          model.setValue(tarDataType, getDimDataType(dimsData.get(i)), i);
          if (!isSrc) {
            String mddimtype = (String) dimsData.get(i).get("mdDimType");
            // A dimension without mdDimType defaults to "1". The appended fmoney row uses "3".
            model.setValue("mddimtype", StringUtils.isNotEmpty(mddimtype) ? mddimtype : "1", i);
          }
        }
        // The target gets the measure row only when dimensions were found. addFmoneyDimTar also
        // requires tar_fields to be non-empty.
        if (!isSrc) {
          addFmoneyDimTar(view, model);
        }
        view.showSuccessNotification(
            ResManager.loadKDString("同步成功", "EPDMETLTaskHelper_14", "epm-epml-business"));
      } else {
        view.showTipNotification(
            ResManager.loadKDString("维度信息为空", "EPDMETLTaskHelper_15", "epm-epml-business"));
      }
      // This runs even when no dimensions were found. addFmoneyDim then adds nothing, because
      // api_result was just cleared.
      if (isSrc) {
        addFmoneyDim(view, model);
      }
    }
  }

  /**
   * 获取维度类型数据
   */
  public static String getDimDataType(Map<String, Object> dimMap) {
    // A missing dataType and STRING both give "string". Other types give their database field type
    // number, for example decimal.
    if (!dimMap.containsKey("dataType")) {
      return "string";
    }
    String dataType = D.s(dimMap.get("dataType"));
    BizModelErDataTypeEnum typeEnum = BizModelErDataTypeEnum.getBizModelErTypeEnum(dataType);
    if (BizModelErDataTypeEnum.STRING == typeEnum) {
      return "string";
    }
    return typeEnum.getDbFieldDateTypeEnum().getNumber();
  }

  /**
   * 查询维度数据列表
   */
  public static ArrayList<HashMap> qryDims(DynamicObject link, String app, String modelShowNum, String bizModelNum) {
    ArrayList<HashMap> dimsData = new ArrayList<>(10);
    DynamicObject databaseLinkFull = BusinessDataServiceHelper.loadSingle(
        link.getLong("id"), "isc_database_link");
    CustomApiResult<Object> dims = null;
    try {
      // A self link passes null instead of the link record.
      dims = AppOpenApiHelper.get(app).queryDims(
          app, modelShowNum, bizModelNum, isSelf(databaseLinkFull) ? null : databaseLinkFull);
    } catch (Exception e) {
      // Any exception from the query, including an app without an API helper, is reported as the
      // app being unsupported.
      throw new KDBizException(String.format(ResManager.loadKDString("来源应用暂不支持%1$s，请重新选择。", "EPDMETLTaskHelper_22", "epm-epml-business"),
          AppTypeEnum.getEnumByAppnum(app).getDesc()));
    }
    if (dims != null && dims.isStatus() && dims.getData() != null
        && CollectionUtils.isNotEmpty(((List) dims.getData()))) {
      dimsData = (ArrayList<HashMap>) dims.getData();
    } else if (dims != null && !dims.isStatus() && StringUtils.isNotEmpty(dims.getMessage())) {
      log.error("EPDMETLTaskHelper.qryDims error:" + dims.getMessage());
    }
    return dimsData;
  }

  /**
   * 统一附加度量维度
   */
  public static void addFmoneyDimTar(IFormView view, IDataModel model) {
    String app = D.s(IDataModelUtils.getObjectValue(model, "apptar"));
    //仅多维应用添加度量维度
    if (!AppTypeEnum.EMR.getAppNum().equals(app)) {
      return;
    }

    DynamicObjectCollection tarFields = model.getEntryEntity("tar_fields");
    if (tarFields != null && !tarFields.isEmpty()) {
      // 多维表且非扩展口径 需要添加度量
      Long modelId = D.l(IDataModelUtils.getModelValue("modeltar", model, "id"));
      Long bizModelId = D.l(IDataModelUtils.getObjectValue(model, "bizmodeltarid"));
      if (isMultiAndNotExtModel(modelId, bizModelId)) {
        int row = model.createNewEntryRow("tar_fields");
        model.setValue("field_name_tar", "fmoney", row);
        model.setValue("field_label_tar",
            ResManager.loadKDString("度量", "EPDMETLTaskHelper_24", "epm-epml-business"), row);
        model.setValue("data_type_tar", "decimal", row);
        model.setValue("mddimtype", "3", row);
      }
    }
  }

  /**
   * 验证是否多维且非扩展模型
   */
  private static boolean isMultiAndNotExtModel(Long modelId, Long bizModelId) {
    EpbsModelCache epbsModelCache = ModelCacheHelper.get(modelId);
    return epbsModelCache.getBizModelById(bizModelId).isMultiAndNotExtModel();
  }

  /**
   * 新增度量字段fmoney
   */
  public static void addFmoneyDim(IFormView view, IDataModel model) {
    Long modelId = D.l(IDataModelUtils.getModelValue("modelsrc", model, "id"));
    Long bizModelId = D.l(model.getValue("bizmodelsrcid"));
    // For EMR sources, only multi-dimensional models that are not extension models get fmoney.
    // Sources from other apps always get it when api_result has rows.
    if (AppTypeEnum.EMR.getAppNum().equals(D.s(model.getValue("appsrc")))
        && !isMultiAndNotExtModel(modelId, bizModelId)) {
      // 多维应用下，不是多维且非扩展口径的模型不需要添加度量
      return;
    }

    DynamicObjectCollection apiResultColl = model.getEntryEntity("api_result");
    if (apiResultColl != null && !apiResultColl.isEmpty()) {
      String fmoneyField = "fmoney";
      if (isMultiDbLink((DynamicObject) model.getValue("linksrc"))) {
        // Locale.ENGLISH keeps "fmoney" uppercasing to FMONEY in any default locale.
        fmoneyField = fmoneyField.toUpperCase(Locale.ENGLISH);//多维体系字段大写
      }
      int row = model.createNewEntryRow("api_result");
      model.setValue("result_field_name", fmoneyField, row);
      model.setValue("result_field_label", fmoneyField, row);
      model.setValue("result_data_type", "decimal", row);
      view.updateView("api_result");
    }
  }

  public static void addMultiDsSrcParams(IFormView view, IDataModel model) {
    // 多维来源维度同步完成后可以调用该方法
    DynamicObjectCollection apiResultColl = model.getEntryEntity("api_result");
    if (apiResultColl != null && !apiResultColl.isEmpty()) {
      Map<String, DynamicObject> apiResultMap = apiResultColl.stream()
          .collect(Collectors.toMap(k -> k.getString("result_field_name"), v -> v, (v1, v2) -> v1));
      String app = D.s(model.getValue("appsrc"));
      // These literal names are used when the source is another data center. Otherwise Year and
      // Period are replaced by the first member number from the model, while Scenario and Entity
      // stay literal.
      String yearMember = "Year";
      String periodMember = "Period";
      String scenarioMember = "Scenario"; // 仅合并应用使用
      String entityMember = "Entity";
      if (!srcIsOtherDataCenter(model)) { // 非其他数据中心来源时，从模型取年、期间维度成员编码
        Long modelId = D.l(model.getValue("modelsrc_id"));
        Long bizModelId = D.l(model.getValue("bizmodelsrcid"));
        yearMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Year, true).get(0);
        periodMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Period, true).get(0);
      }
      // Rows are rebuilt from scratch, so calling this again does not duplicate parameters.
      model.deleteEntryData("api_param"); // 先删除默认值
      // Members are chosen by app: EMR takes year and period, BGMD takes BudgetPeriod, and BCM
      // takes year, period, scenario and entity. Members not present in api_result are skipped.
      if (isEmr(app)) {
        setApiParamValue(model, apiResultMap, yearMember);
        setApiParamValue(model, apiResultMap, periodMember);
      } else if (isBgmd(app)) {
        setApiParamValue(model, apiResultMap, "BudgetPeriod");
      } else if (isBcm(app)) {
        setApiParamValue(model, apiResultMap, yearMember);
        setApiParamValue(model, apiResultMap, periodMember);
        setApiParamValue(model, apiResultMap, scenarioMember);
        setApiParamValue(model, apiResultMap, entityMember);
      }
      DynamicObjectCollection apiParams = model.getEntryEntity("api_param");
      // Parameter names are lowercased unless the source link is KD_OLAP. This is the counterpart
      // of addFmoneyDim, which uppercases fmoney for KD_OLAP links.
      if (!apiParams.isEmpty() && !isMultiDbLink((DynamicObject) model.getValue("linksrc"))) {
        apiParams.forEach(param -> {
          // Locale.ROOT keeps the lowercasing the same whatever the server's default locale is.
          param.set("param_field_name", param.getString("param_field_name").toLowerCase(Locale.ROOT));
        });
      }
      view.updateView("api_param");
    }
  }

  private static void setApiParamValue(IDataModel model, Map<String, DynamicObject> apiResultMap, String member) {
    if (!apiResultMap.containsKey(member)) {
      return;
    }
    DynamicObject apiResult = apiResultMap.get(member);
    int row = model.createNewEntryRow("api_param");
    model.setValue("param_field_name", apiResult.getString("result_field_name"), row);
    model.setValue("param_field_label", apiResult.getString("result_field_label"), row);
    model.setValue("param_data_type", apiResult.getString("result_data_type"), row);
    // "0" means not multiple.
    model.setValue("param_is_multiple", "0", row); // 默认"否"
  }

  public static boolean isMultiDbLink(DynamicObject link) {
    if (null == link) {
      return false;
    }
    String dataBaseType = link.getString("database_type");
    // The comparison ignores case. A null database_type gives false.
    return "KD_OLAP".equalsIgnoreCase(dataBaseType);
  }

  public static void deployMultiDbLink(DynamicObject etlTaskInfo) {
    // The parameter check runs first, so an invalid configuration throws before any model is
    // saved.
    multiDsSrcParamCheck(etlTaskInfo);
    // Sources from other data centers skip model sync here.
    if (!srcIsOtherDataCenter(etlTaskInfo)) {
      String app = etlTaskInfo.getString("appsrc");
      if (isEmr(app)) {
        // 获取来源体系的编码
        String cubeNumber = getCubeNumSrc(etlTaskInfo);
        // 根据多维模型保存实体模型
        MainModelCreateServiceHelper.saveEntityModelByMdd(etlTaskInfo.getLong("datamodesrc_id"), cubeNumber);
      } else if (isBgmd(app) || isBcm(app)) {
        DynamicObject model = etlTaskInfo.getDynamicObject("modelsrc");
        // Only BGMD passes a business model. BCM syncs with null.
        DynamicObject bizmodel = isBgmd(app) ? qryBizModelById(D.l(etlTaskInfo.getLong("bizmodelsrcid")), app) : null;
        Optional<String> result = DataModelSyncStructHelper.syncStruct(app, model, bizmodel, null, "", "");
        // A present value is an error message and aborts deployment.
        if (result.isPresent()) {
          throw new KDBizException(result.get());
        }
      }
    }
  }

  /**
   * 是否单据实体来源
   */
  public static boolean isBillEntitySrc(DynamicObject etlTaskInfo) {
    // Only new entity sources can be bill entity sources.
    if (!isNewEntitySrc(etlTaskInfo)) {
      return false;
    }
    return BizObjectEnum.BILL_ENTITY.getValue().equals(etlTaskInfo.getString("bizobject"));
  }

  /**
   * 部署单据实体来源
   */
  public static void deployBillEntitySrc(DynamicObject etlTaskInfo) {
    Long dataModelSrcId = etlTaskInfo.getLong("datamodesrc_id");
    if (IDUtils.isNull(dataModelSrcId)) {
      throw new KDBizException(
          ResManager.loadKDString("来源：源数据模型不能为空，请检查配置。", "EPDMETLTaskHelper_38", "epm-epml-business"));
    }
    JSONArray fields = DataModelServiceHelper.get().getDataModelFields(dataModelSrcId);
    DynamicObject dmMainDyn = BusinessDataServiceHelper.loadSingle(dataModelSrcId,
        EpdmDatamodelEnum.getFormId());
    Map<String, Object> params = IscxService.buildEntityModelParams(dataModelSrcId, dmMainDyn, fields, false);
    Map<String, Object> map = IscxService.saveEntityModel(params);
    Long id = (Long) map.get("id");
    // A missing id means the entity model save failed, and the data model update is skipped.
    if (IDUtils.isNull(id)) {
      throw new KDBizException(
          ResManager.loadKDString("来源：实体数据模型同步失败。", "EPDMETLTaskHelper_39", "epm-epml-business"));
    }
    MainModelCreateServiceHelper.updateDmModelByMdd(id);
  }

  /**
   * 是否业务对象来源（非单据实体）
   */
  public static boolean isBizObjectSrc(DynamicObject etlTaskInfo) {
    if (!isNewEntitySrc(etlTaskInfo)) {
      return false;
    }
    String bizObject = etlTaskInfo.getString("bizobject");
    // A blank bizobject does not count as a business object source.
    return StringUtils.isNotBlank(bizObject) && !BizObjectEnum.BILL_ENTITY.getValue().equals(bizObject);
  }

  /**
   * 是否会计核算类业务对象来源
   */
  public static boolean isGlBizObjectSrc(DynamicObject etlTaskInfo) {
    if (!isNewEntitySrc(etlTaskInfo)) {
      return false;
    }
    String bizObject = etlTaskInfo.getString("bizobject");
    // This is a fixed subset of business object types. Any other type gives false.
    return BizObjectEnum.GENERAL_VOUCHER.getValue().equals(bizObject)
        || BizObjectEnum.SUBJECT_BALANCE.getValue().equals(bizObject)
        || BizObjectEnum.CASH_FLOW.getValue().equals(bizObject)
        || BizObjectEnum.GENERAL_AGING.getValue().equals(bizObject)
        || BizObjectEnum.FA_ASSET_VALUE_CHANGE.getValue().equals(bizObject);
  }

  /**
   * 部署业务对象来源
   */
  public static void deployBizObjectSrc(DynamicObject etlTaskInfo) {
    String bizObject = etlTaskInfo.getString("bizobject");
    String webApiNumber = getBizObjectWebApiNumber(bizObject);
    // A null number means the business object type has no WebAPI mapping.
    if (webApiNumber == null) {
      throw new KDBizException(
          ResManager.loadKDString("来源：业务对象类型不支持部署，请检查配置。", "EPDMETLTaskHelper_37", "epm-epml-business"));
    }
    // 按编码查询WebAPI
    DynamicObject webApi = BusinessDataServiceHelper.loadSingle("isc_apic_webapi", new QFilter[]{
        new QFilter("number", "=", webApiNumber)
    });
    if (webApi == null) {
      throw new KDBizException(
          ResManager.loadKDString("找不到对应WebAPI资源。", "EPDMETLTaskHelper_18",
              "epm-epml-business"));
    }
    etlTaskInfo.set("webapi", webApi);

    DynamicObjectCollection webApiDepends = etlTaskInfo.getDynamicObjectCollection("web_api_depends");
    // Existing dependencies are cleared, so the task keeps exactly one dependency on the WebAPI
    // found above.
    webApiDepends.clear();

    DynamicObject depends = webApiDepends.addNew();
    depends.set("depence_api", webApi);
    depends.set("depens_api_alias", "api_query");
    depends.set("depence_api_connector", "$src");

    // 生成脚本
    GenBizObjectScriptService genBizObjectScriptService = new GenBizObjectScriptService();
    // The script is generated after webapi and the dependency are set on etlTaskInfo, which
    // genScript receives.
    etlTaskInfo.set("query_script_tag", genBizObjectScriptService.genScript(etlTaskInfo));

    // The WebAPI link, the dependency and the script are saved together in one call.
    SaveServiceHelper.save(new DynamicObject[]{etlTaskInfo});
  }
}
