package kd.epm.epdm.business.etl.helper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.factory.CheckCommonFactory;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.enums.ISImpModeEnum;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.etl.service.EntityConvertToScriptService;
import kd.epm.epdm.business.etl.vo.TableDataClearRange;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.ETLTargetTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EPDMETLTaskHelper {

	/**
	 * 获取目标表的系统主键字段
	 */
	public static String getSysPKField(DynamicObject etlTaskInfo) {
		DynamicObject dblinkTar;
		String tableTar;
		// Multi-source, member-mapped and entry targets write to a "t_" prefixed mid table on the
		// mid-table link, not to the target table of the data model.
		if (isMultiDsTarget(etlTaskInfo) || hasMemberMap(etlTaskInfo) || isEntriesTarget(etlTaskInfo)) {
			dblinkTar = getMidTableDbLink();
			tableTar = "t_" + getMultiDsMidTable(etlTaskInfo);
		} else {
			QFilter dblinkFilter = new QFilter("id", "=", etlTaskInfo.getLong("linktar_id"));
			dblinkTar = BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter[] { dblinkFilter });
			tableTar = (String) DataModelPresetHelper.getTableByDatamodel(etlTaskInfo.getDynamicObject("datamodetar")).p1;
		}

		AbsDataSource dataSource;
		String dbtype = dblinkTar.getString("database_type");
		// "self" and "CURRENTDB" links use the EPDM route directly; any other link type opens a
		// data source from the link record.
		if ("self".equalsIgnoreCase(dbtype) || "CURRENTDB".equalsIgnoreCase(dbtype)) {
			dataSource = EpbsDataSourceFactory.getDataSource(EPDMConstant.getDBRoute().getRouteKey(), true);
		} else {
			dataSource = DbQueryUtils.getDataSource(dblinkTar, EPDMConstant.getDBRoute().getRouteKey());
		}

		CUDWrapper cudWrapper = CUDWrapper.factory(dataSource);
		return cudWrapper.getSysPrimary(dataSource, tableTar);
	}

	/**
	 * 按传入顺序拼接变量编码
	 */
	public static String getMultiVarString(List<Object> pkList) {
		// Returns before querying, so an empty "in" filter is never built.
		if (pkList.isEmpty()) {
			return "";
		}
		DynamicObjectCollection varColl = QueryServiceHelper.query("epdm_etl_task_var", "id,number,value_fixed",
				new QFilter[] { new QFilter("id", "in", pkList.toArray()) });
		StringJoiner values = new StringJoiner(",");
		// Output order follows pkList, not query order; ids with no row add nothing, and a
		// repeated id repeats its number.
		for (Object pk : pkList) {
			for (DynamicObject varObj : varColl) {
				if (varObj.getLong("id") == D.l(pk)) {
					values.add(varObj.getString("number"));
				}
			}
		}
		return values.toString();
	}

	public static String getVarString(DynamicObject filterRowObj) {
		String value = getParamNumber(filterRowObj.getString("filter_column"), filterRowObj.getString("filter_compare"));
		// Wraps the parameter number as a "<%...%>" placeholder.
		value = "<%" + value + "%>";
		return value;
	}

	public static String getParamNumber(String filterColumn, String filterCompare) {
		CompareTypeEnum compareType = CompareTypeEnum.get(filterCompare);
		// Dots become underscores and Locale.ROOT keeps lower-casing independent of the server
		// locale: column "T.Code" gives "t_code_" followed by the lower-cased compare type name.
		String value = (filterColumn + "_" + compareType.name()).toLowerCase(Locale.ROOT);
		if (!StringUtils.isEmpty(value)) {
			value = value.replace(".", "_");
		}
		return value;
	}

	public static void cleanVarString(DynamicObject filterRowObj) {
		filterRowObj.set("filter_value_fixed", "");
		filterRowObj.set("vars_basedata", null);
	}

	/**
	 * 条件字段和比较方式都已填写时返回空，否则返回提示信息
	 */
	public static Optional<String> checkFilterByIsVar(DynamicObject filterRowObj) {
		if (!StringUtils.isEmpty(filterRowObj.getString("filter_column"))
				&& !StringUtils.isEmpty(filterRowObj.getString("filter_compare"))) {
			return Optional.empty();
		}
		String msg = ResManager.loadKDString("请选择：条件字段和比较方式。", "EtlTaskFormPlugin_2", "epm-epml-formplugin", new Object[0]);
		return Optional.of(msg);
	}

	public static Optional<String> checkFilterByIsVar(IFormView formView, DynamicObject filterRowObj) {
		Optional<String> result = checkFilterByIsVar(filterRowObj);
		if (result.isPresent()) {
			formView.showTipNotification(result.get());
		}
		return result;
	}

	/**
	 * 控制导入方式中替换导入选项的可见性
	 */
	public static void importmodeVisible(IFormView view, String apptar) {
		ComboEdit comboEdit = view.getControl("importmode");
		List<ValueMapItem> oldComboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
		List<ComboItem> comboItems = new ArrayList<>(oldComboItems.size());
		String oldValue = (String) view.getModel().getValue("importmode");
		Set<String> newValues = new HashSet<>(16);
		// && binds before ||: replace import shows for BCM with a multi-source target, or for EMR
		// or BGMD when isMultiDsTar holds.
		boolean showReplaceModel = isBcm(apptar) && isMultiDsTarget(view.getModel())
				|| (isEmr(apptar) || isBgmd(apptar)) && isMultiDsTar(view.getModel());
		for (ValueMapItem item : oldComboItems) {
			boolean visible = !ISImpModeEnum.REPLACEIMPORT.getCode().equals(item.getValue()) || showReplaceModel;
			if (visible) {
				newValues.add(item.getValue());
			}
			// Hidden options stay in the list with visible set to false rather than being removed.
			comboItems.add(new ComboItem(null, item.getName(), item.getValue(), visible));
		}
		comboEdit.setComboItems(comboItems);
		// 原值不可见时切换为第一个可见选项
		if (!newValues.contains(oldValue) && !newValues.isEmpty()) {
			view.getModel().setValue("importmode", newValues.iterator().next());
		}
	}

	public static Map<String, Long> queryTaskVarIdByNumber(Collection<String> numbers) {
		DynamicObjectCollection list = QueryServiceHelper.query("epdm_etl_task_var", "id,number",
				new QFilter("number", "in", numbers.toArray()).toArray());
		return list.stream()
				.collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id"), (o1, o2) -> o1));
	}

	public static boolean hasMemberMap(Object etlTaskInfo) {
		DynamicObjectCollection mapping_entries = null;
		if (etlTaskInfo instanceof DynamicObject) {
			mapping_entries = ((DynamicObject) etlTaskInfo).getDynamicObjectCollection("mapping_entries");
		} else if (etlTaskInfo instanceof IDataModel) {
			mapping_entries = ((IDataModel) etlTaskInfo).getEntryEntity("mapping_entries");
		}
		// With no mapping rows, or an argument that is neither type, the result is false; the
		// isaggr flag is consulted only when rows exist but none has a member map.
		if (null != mapping_entries && !mapping_entries.isEmpty()) {
			for (DynamicObject mapping : mapping_entries) {
				if (null != mapping.getDynamicObject("membermap")) {
					return true;
				}
			}
			return D.x(IDataModelUtils.getObjectValue(etlTaskInfo, "isaggr"));
		}
		return false;
	}

	protected static final Log log = LogFactory.getLog(EPDMETLTaskHelper.class);


	public static boolean isEntitySearchAndNeedAddScript(DynamicObject etlTaskInfo) {
		//1.判断是不是实体搜索
		if (!isEntitySrc(etlTaskInfo))
			return false;

		//2.判断实体搜索是否需要特殊处理
		return EntityConvertToScriptService.getInstance(etlTaskInfo).isNeedToConvert();
	}

	/**
	 * 来源是否是实体数据搜索
	 */
	public static boolean isEntitySrc(Object etlTaskInfo) {
		Object dataModelSrcId = null;
		// Only DynamicObject and IDataModel are read; anything else, a missing source id or a
		// missing data model row counts as not an entity source.
		if (etlTaskInfo instanceof DynamicObject) {
			dataModelSrcId = IDataModelUtils.getEntityValue((DynamicObject) etlTaskInfo, "datamodesrc", "id");
		} else if (etlTaskInfo instanceof IDataModel) {
			dataModelSrcId = IDataModelUtils.getDynamicObjectId("datamodesrc", (IDataModel) etlTaskInfo);
		} else
			return false;
		if (dataModelSrcId == null)
			return false;

		DynamicObject dataModelSrc = QueryServiceHelper.queryOne("epdm_dm", "type",
				new QFilter("id", "=", dataModelSrcId).toArray());
		if (dataModelSrc == null)
			return false;

		String dtype = dataModelSrc.getString("type");

		return ResourceTypeEnum.DataEntity.getNumber().equals(dtype);
	}

	/**
	 * 实体查询不能成分录的时间戳
	 */
	public static void scriptSearchCheck(DynamicObject etlTaskInfo) {

		String tsField = etlTaskInfo.getString("ts_field");
		// 检查是否含有"."
		if (StringUtils.isNotEmpty(tsField) && tsField.contains(".")) {
			throw new KDBizException(
					ResManager.loadKDString("来源：时间戳字段不能选择子属性字段。", "EPDMETLTaskHelper_28", "epm-epml-business", new Object[0]));
		}
	}

	/**
	 * 同步维度 动态属性
	 */
	public static void syncEntriesFields(IFormView view, IDataModel model) {
		if (model.getValue("modeltar") == null) {
			view.showTipNotification(
					ResManager.loadKDString("请填写体系信息。", "EPDMETLTaskHelper_12", "epm-epml-business", new Object[0]));
			return;
		}
		String entity = "tar_fields";
		String tarAppNumber = D.s(model.getValue("apptar"));
		// Rows are cleared before the model lookup, so when no model row is found below, the entry
		// stays empty but success is still shown.
		model.deleteEntryData(entity);
		QFilter qfmodel = new QFilter("id", "=", IDataModelUtils.getModelValue("modeltar", model, "id"));
		DynamicObject result = QueryServiceHelper.queryOne("epbs_model", "id, number, shownumber", qfmodel.toArray());
		if (result == null) {
			view.showSuccessNotification(
					ResManager.loadKDString("同步成功。", "EPDMETLTaskHelper_29", "epm-epml-business", new Object[0]));
			return;
		}
		MDModel mdModel = new MDModel(tarAppNumber, Long.valueOf(result.getLong("id")), result.getString("showNumber"), Long.valueOf(0L), "");
		mdModel.setCmOrEb(true);
		Map<String, kd.epm.epdm.business.check.model.ddl.Field> fieldsMap;
		try {
			fieldsMap = CheckCommonFactory.getMsService(AppTypeEnum.getEnumByAppnum(tarAppNumber)).getEntryModelSyncFields("", 0L, "", mdModel);
		} catch (Exception ex) {
			log.error("EPDMETLTaskHelper.syncEntriesFields:", ex);
			view.showErrorNotification(
					ResManager.loadKDString("同步失败。", "EPDMETLTaskHelper_30", "epm-epml-business", new Object[0]));
			return;
		}
		if (fieldsMap == null || fieldsMap.isEmpty()) {
			view.showSuccessNotification(
					ResManager.loadKDString("同步成功。", "EPDMETLTaskHelper_29", "epm-epml-business", new Object[0]));
			return;
		}

		// Row 0 is always the fixed "fid" long column; the synced fields are appended after it and
		// filled from index 1 in map iteration order.
		model.insertEntryRow(entity, 0);
		model.setValue("field_name_tar", "fid", 0);
		model.setValue("field_label_tar", "fid", 0);
		model.setValue("data_type_tar", "long", 0);
		model.batchCreateNewEntryRow(entity, fieldsMap.size());
		int i = 1;
		for (Map.Entry<String, kd.epm.epdm.business.check.model.ddl.Field> entry : fieldsMap.entrySet()) {
			model.setValue("field_name_tar", entry.getValue().getField(), i);
			model.setValue("field_label_tar", entry.getValue().getContent().getLocaleValue(), i);
			model.setValue("data_type_tar", entry.getValue().getDataType(), i);
			model.setValue("mddimtype", entry.getValue().getLabel(), i);
			i++;
		}
		view.showSuccessNotification(
				ResManager.loadKDString("同步成功。", "EPDMETLTaskHelper_29", "epm-epml-business", new Object[0]));
	}

	/**
	 * 增加过滤条件中的输入参数
	 */
	public static DynamicObjectCollection getEtlInputParam(DynamicObject taskInfo) {
		DynamicObjectCollection inputPrams = new DynamicObjectCollection();

		DynamicObjectCollection params = taskInfo.getDynamicObjectCollection("params");
		// 对应的参数为空，说明没有进行过转换，可以直接跳过
		if (params.isEmpty()) {
			return inputPrams;
		}

		// 执行脚本查询类型时，则不考虑多值的问题
		for (DynamicObject param : params) {
			DynamicObject varBaseData = param.getDynamicObject("param_var_basedata");
			// For a script query every parameter is kept, even one bound to base data.
			if (varBaseData != null && !isScriptQuery(taskInfo)) {
				// 如果有多值无须处理
				continue;
			}
			inputPrams.add(param);
		}

		// 接着在处理，过滤条件部分
		for (DynamicObject filter : taskInfo.getDynamicObjectCollection("filters")) {
			DynamicObjectCollection varBaseDatas = filter.getDynamicObjectCollection("vars_basedata");
			if (varBaseDatas.isEmpty()) {
				// 无多值无须处理
				continue;
			}

			// Filter-based parameters use the params entry type so they have the same fields; each
			// one is named after the filter column with "_in" and marked multi-valued with value
			// "1".
			DynamicObject input = new DynamicObject(params.getDynamicObjectType());
			input.set("param_number", filter.getString("filter_column") + "_in");
			input.set("param_name", filter.getString("filter_label"));
			input.set("param_type", filter.getString("filter_type"));
			input.set("param_value", "1");
			input.set("ismultiple", Integer.valueOf(1));
			inputPrams.add(input);
		}

		return inputPrams;
	}


	/**
	 * 是否是目标端-自定义-是EMR
	 */
	public static boolean isEmrRelationTarget(DynamicObject etlTaskInfo) {
		String tarType = etlTaskInfo.getString("tartype");
		// Only the OTHER target type can be an EMR relation target.
		if (!ETLTargetTypeEnum.OTHER.getNumber()
				.equals(tarType)) {
			return false;
		}
		Long dataModelTarId = etlTaskInfo.getLong("datamodetar_id");
		// Cached per thread by target data model id, so repeated checks in one thread query only
		// once and do not see later changes to that model. The id is first mapped to its main data
		// model, whose app id is compared with EMR.
		return (boolean) ThreadCache.get("EPDMETLTaskHelper.isEmrRelationTarget." + dataModelTarId, () -> {
			Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper
					.getDataModelMainIdMap(
							Collections
									.singletonList(dataModelTarId));
			DynamicObject epmDataModel = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
					EpdmDatamodelEnum.appid.s(),
					new QFilter("id", "=", dataModelMainIdMap.get(dataModelTarId)).toArray());
			return epmDataModel != null
					&& AppTypeEnum.EMR.getAppNum()
							.equals(epmDataModel.getString(EpdmDatamodelEnum.appid.s()));
		});
	}


	public static boolean isEmrRelationSrc(DynamicObject etlTaskInfo) {
		String sourceType = etlTaskInfo.getString("sourcetype");
		// Only a "table" source can be an EMR relation source.
		if (!"table".equals(sourceType)) {
			return false;
		}
		Long dataModelId = etlTaskInfo.getLong("datamodesrc_id");
		// Same per-thread caching as the target check, keyed by the source data model id.
		return (boolean) ThreadCache.get("EPDMETLTaskHelper.isEmrRelationSrc." + dataModelId, () -> {
			Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper
					.getDataModelMainIdMap(Collections.singletonList(dataModelId));
			DynamicObject epmDataModel = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
					EpdmDatamodelEnum.appid.s(),
					new QFilter("id", "=", dataModelMainIdMap.get(dataModelId)).toArray());
			return epmDataModel != null
					&& AppTypeEnum.EMR.getAppNum().equals(epmDataModel.getString(EpdmDatamodelEnum.appid.s()));
		});
	}

	public static void openEtlCollectionPage(AbstractListPlugin plugin, Long tarDataModelId, String caption, String callback) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("epdm_vouchercollection");
		showParameter.setCaption(caption);
		showParameter.setStatus(OperationStatus.ADDNEW);
		// The "tartype" parameter carries the target data model id, not a type code.
		showParameter.setCustomParam("tartype", tarDataModelId);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, callback));
		plugin.getView().showForm(showParameter);

	}


	/**
	 * 查询任务结构维度对应参数维度ID
	 */
	public static Long qryTaskStructParamId(String etlTaskNumber) {
		// Task number "T01" looks up the data model numbered "T01_param".
		QFilter filter = new QFilter("number", "=", etlTaskNumber + "_param");
		DynamicObject model = QueryServiceHelper.queryOne("epdm_dm",
				"id", new QFilter[] { filter });
		return model.getLong("id");
	}


	public static void closedCallBackForRangeSelect(IDataModel iDataModel, DynamicObjectCollection collection) {
		List<TableDataClearRange> rangeList = new ArrayList<>(10);
		StringJoiner joiner = new StringJoiner(";");
		for (DynamicObject item : collection) {
			TableDataClearRange range = new TableDataClearRange();
			range.setId(item.getLong("id"));
			range.setField(item.getString("field"));
			range.setName(item.getString("name"));
			range.setDataType(item.getString("datatype"));
			range.setCompareType(item.getString("comparetype"));
			range.setValue(item.getString("value"));
			range.setParamValue(item.getString("params_value"));
			rangeList.add(range);
			// Each row is shown as name[compare,value], joined by ";", so two rows give
			// "A[x,1];B[y,2]"; the full rows go to clearrangevalue as JSON.
			joiner.add(String.format("%s[%s,%s]", range.getName(), range.getCompareType(), range.getValue()));
		}

		String value = JSONUtils.toString(rangeList);

		iDataModel.setValue("clearrange", joiner.toString());
		iDataModel.setValue("clearrangevalue", value);
	}


	public static void closedCallBackForEMRRangeSelect(IDataModel iDataModel, DynamicObjectCollection collection, String callBackKey) {
		boolean isOlap = "clearrange_emr_olap".equals(callBackKey);
		MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel(
				(Long) IDataModelUtils.getModelValue("datamodetar", iDataModel, "id"));
		// Without an extended data model or business model the range is left unchanged and no
		// error is raised.
		if (mdModel == null) {
			return;
		}

		List<RuleScopeDim> scopes = createFromDoc(collection);

		EpbsModelCache modelCache = (EpbsModelCache) ModelCacheHelper.get(mdModel.getModelId());
		BizModelBean bizModel = modelCache.getBizModelById(mdModel.getBusModelId());
		if (bizModel == null)
			return;

		Map<String, String> doMainDimMap = bizModel.getBizModelDimMap()
				.values()
				.stream()
				.filter(IBizModelDim::isFromDomain)
				.collect(Collectors.toMap(IBaseBizModelDim::getNumber, IBean::getNameString));
		//过滤掉填写的维度Number
		for (RuleScopeDim scope : scopes) {
			doMainDimMap.remove(scope.getNumber());
		}

		// Every domain dimension of the business model must have a member in the chosen scope; the
		// error lists the names of all that are missing.
		if (!doMainDimMap.isEmpty()) {
			throw new KDBizException(new ErrorCode("IgnoreCatch", ResManager.loadKDString("请选择%s维度的成员。",
					"EPDMETLTaskHelper_32", "epm-epml-business", doMainDimMap.values().toString())));
		}

		String showName = convertRuleScopeDimToShowValue(scopes);
		String value = JSONUtils.toString(scopes);

		if (isOlap) {
			// Only the OLAP callback fills otherdim, cut to 30 characters plus "...", so a
			// 45-character name shows its first 30 followed by "...".
			iDataModel.setValue("otherdim", showName != null && showName.length() > 30 ? showName.substring(0, 30) + "..." : showName);
		}
		iDataModel.setValue("clearrange", showName);
		iDataModel.setValue("clearrangevalue", value);
	}
}
