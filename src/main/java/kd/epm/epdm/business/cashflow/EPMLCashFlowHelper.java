/*
 * Adapts the cash-flow list to its data-model presets: it rewrites list filters, sets
 * filter-column defaults and reference types, and fills display names into queried pages and
 * exported rows. For filters, each QFilter tree is walked twice. First, base-data quick filters
 * are turned into conditions on the referenced entity's number. Then text values on reference
 * fields become sets of matching numbers. For display, distinct values are gathered per column
 * first, names are resolved in one batch, and then queued setters write them back. The list's
 * DynamicObjectType is kept serialized in the page cache, and the class cannot be instantiated.
 */
package kd.epm.epdm.business.cashflow;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.FTLikeHint;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetFieldTypeEnum;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.util.MetadataUtil;

public class EPMLCashFlowHelper {
	protected static final Log log = LogFactory.getLog(EPMLCashFlowHelper.class);
	/**
	 * Marker inside quick-filter property names. The part before it becomes the real property, so
	 * "periodbasefilter.number" becomes "period".
	 */
	private static final String BASE_FILTER_FLAG = "basefilter";
	/**
	 * Property prefixes of the quick filters. They are matched with startsWith, so suffixes such
	 * as ".number" or ".id" still match.
	 */
	private static final String PERIOD_FILTER = "periodbasefilter";
	private static final String ENTITY_FILTER = "entitybasefilter";
	private static final String CASH_FLOW_FILTER = "cashflowitembasefilter";
	/**
	 * Properties that the cash-flow convertRefField overload leaves out of show-name replacement.
	 * Item names are filled separately into the "cashflowitemname" column.
	 */
	public static final Set<String> REF_IGNORE_LIST = Sets.newHashSet("cashflowitem");
	/**
	 * Operators, compared in lower case, under which dealListFilterByRef may swap a text value for
	 * a number set. "=" and "like" become "in"; "!=" and "not like" become "not in".
	 */
	public static final Set<String> FilterCpByName = Sets.newHashSet("=", "!=", "like", "not like");

	/**
	 * 为查询列表添加用户预设字段
	 *
	 * @param listColumns
	 */
	public static void addUserPresetToCol(List<IListColumn> listColumns) {
		// Passes dealDataModelPreset as the callback that adjusts the user's preset fields before
		// they become columns.
		DataModelPresetHelper.addUserPresetToCol(listColumns, DataModelPresetEnum.T_EPM_CASHFLOW, EPMLCashFlowHelper::dealDataModelPreset);
	}

	/**
	 * 用户预设字段
	 *
	 * @param userSettingFields
	 */
	public static void dealDataModelPreset(Multimap<String, EPDMDataModelPreset> userSettingFields) {
		// A Guava Multimap returns an empty collection for an absent key, so a user with no title
		// presets needs no null check here.
		Collection<EPDMDataModelPreset> titleField = userSettingFields.get(DataModelPresetFieldTypeEnum.Title.name());
		// 列表显示字段支持过滤
		titleField.stream().forEach(e -> e.setColumnFilter(true));
		// 列表字段支持排序
		titleField.stream().forEach(e -> e.setColumnOrder(true));
	}

	/**
	 * 公共过滤查询字段处理
	 *
	 * @param filters
	 */
	public static void dealCommonBaseDataFilter(QFilter[] filters) {
		// Each top-level filter is handed to QFBuilder.iterator with the single-filter overload as
		// callback. Converted quick filters end with a List value, so the String-only check in
		// dealListFilterByRef skips them afterwards.
		for (QFilter e : filters) {
			QFBuilder.iterator(e, filter -> dealCommonBaseDataFilter(filter));
		}

		dealListFilterByRef(filters, DataModelPresetEnum.T_EPM_CASHFLOW);
	}

	/**
	 * 公共过滤查询字段处理
	 *
	 * @param filter 单个过滤条件
	 */
	public static void dealCommonBaseDataFilter(QFilter filter) {
		String property = filter.getProperty();
		String filterCP = filter.getCP();
		// An empty entity name means the property is not a base-data quick filter, and the filter
		// is left untouched.
		String entityName = getBaseDataFilterEntityName(property);
		if (StringUtils.isNotEmpty(entityName)) {
			convertEntityFilter(entityName, filter, property, filterCP, BASE_FILTER_FLAG, null);
		}
	}

	/**
	 * 获得公共字段过滤方案对应的返回的基础资料的实体名称
	 *
	 * @param property
	 * @return
	 */
	public static String getBaseDataFilterEntityName(String property) {
		// Period, company and cash-flow item take their entity from the preset column
		// configuration, with the given default. Currency is fixed to bd_currency. Any other
		// property yields "".
		String entityName = "";
		if (property.startsWith(PERIOD_FILTER)) {
			// 期间.number
			entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_CASHFLOW, "fperiod", "bd_period");
		} else if (property.startsWith("currencybasefilter")) {
			// 币别
			entityName = "bd_currency";
		} else if (property.startsWith(ENTITY_FILTER)) {
			// 公司.number
			entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_CASHFLOW, "fentity", "bos_org");
		} else if (property.startsWith(CASH_FLOW_FILTER)) {
			// 现金流量项，number
			entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_CASHFLOW, "fcashflowitem", "gl_cashflowitem");
		}
		return entityName;
	}

	/**
	 * 导出
	 *
	 * @param billList
	 * @param dealQFilter
	 * @param list
	 * @param objectType
	 */
	public static void export(BillList billList, Consumer<QFilter[]> dealQFilter, boolean list, DynamicObjectType objectType,
			IFormView groupFormView) {
		// The export reuses the list's filters and columns. convertRefField turns reference values
		// into show names on every queried page.
		ExportBillListService service = new ExportBillListService(billList, ResManager.loadKDString("现金流量表导出", "EPMLCashFlowHelper_1", "epm-epml-business"));
		service.setList(list, objectType, EPMLCashFlowHelper::convertRefField);
		service.setGroupFormView(groupFormView);

		// 导出现金流量项目名称
		List<String> itemNumbers = new LinkedList<>();
		List<Runnable> setItemName = new LinkedList<>();
		Map<String, String> itemNumberNameMap = new HashMap<>(16);
		service.addUserActions("cashflowitemname", (row, cell) -> {
			String itemNumber = ExportBillListService.getRowStringValue(row, "cashflowitem");
			// A number already in the map was resolved in an earlier batch and is written at once.
			// A number seen twice before resolution is queued twice.
			if (!itemNumberNameMap.containsKey(itemNumber)) {
				itemNumbers.add(itemNumber);
				setItemName.add(() -> {
					// putIfAbsent returns the resolved name if the lookup stored one. Otherwise it
					// stores null and writes null, so later rows with that number take the direct
					// branch.
					cell.setCellValue(itemNumberNameMap.putIfAbsent(itemNumber, null));
				});
			} else {
				cell.setCellValue(itemNumberNameMap.get(itemNumber));
			}
		});

		// 导出数据权限过滤
		List<QFilter> filters = service.getFilters();
		// toArray copies only references. Changes that dealQFilter makes to each QFilter therefore
		// reach the service's own filters.
		dealQFilter.accept(filters.toArray(new QFilter[0]));
		BillListServicePermHelper.setPermQfilter(service, DataModelPresetEnum.T_EPM_CASHFLOW);

		// 导出查询
		service.queryData(() -> {
			DataModelPresetHelper.queryPresetFieldNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_CASHFLOW, itemNumberNameMap, itemNumbers, setItemName,
					"fcashflowitem");
			itemNumbers.clear();
			setItemName.clear();
		});
		service.export();
	}

	/**
	 * 查询未配置别名字段
	 *
	 * @param pageData
	 */
	public static void queryNoAliasField(DynamicObjectCollection pageData) {
		DynamicObjectType dynamicObjectType = pageData.getDynamicObjectType();
		DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
		// Names of the columns actually present in this page's type. They decide which lookups
		// below are needed.
		List<String> allQueryField = properties.stream().map(IMetadata::getName).collect(Collectors.toList());

		// 现金流量项目名称
		Set<String> itemNumberList = new HashSet<>(pageData.size());
		Map<String, String> itemNumberNameMap = new HashMap<>(pageData.size());
		List<Runnable> setItemNameFunc = new ArrayList<>(pageData.size());
		// 币别
		Set<String> currencyNumberList = new HashSet<>(pageData.size());
		Map<String, DynamicObject> currencyNumberDynMap = new HashMap<>(pageData.size());
		List<Runnable> setCurrencyDynFunc = new ArrayList<>(pageData.size());

		// Rows are scanned only for source columns that exist. The lookups further down also
		// require the matching target column.
		boolean hasItem = allQueryField.contains("cashflowitem");
		boolean hasCurrency = allQueryField.contains("currency");
		for (DynamicObject dynamicObject : pageData) {
			// 现金流量项目名称
			if (hasItem) {
				String itemNumber = dynamicObject.getString("cashflowitem");
				itemNumberList.add(itemNumber);
				// The setter captures the row and its number. It runs only after the batch lookup
				// has filled itemNumberNameMap, so it needs no lookup of its own.
				setItemNameFunc.add(() -> dynamicObject.set("cashflowitemname", itemNumberNameMap.get(itemNumber)));
			}
			// 币别
			if (hasCurrency) {
				String currencyNumber = dynamicObject.getString("currency");
				currencyNumberList.add(currencyNumber);
				// The currency column receives the whole currency DynamicObject, not just a name,
				// so the base-data column can display it.
				setCurrencyDynFunc.add(() -> dynamicObject.set("currencybasefilter", currencyNumberDynMap.get(currencyNumber)));
			}
		}
		// Numbers are collected even without a "cashflowitemname" column. In that case no lookup
		// runs and the queued setters are not handed on here.
		if (allQueryField.contains("cashflowitemname")) {
			DataModelPresetHelper.queryPresetFieldNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_CASHFLOW, itemNumberNameMap, itemNumberList,
					setItemNameFunc, "fcashflowitem");
		}

		if (allQueryField.contains("currencybasefilter")) {
			DataModelPresetHelper.queryPresetFieldNumberDynThenDoAction(DataModelPresetEnum.T_EPM_CASHFLOW, currencyNumberDynMap, currencyNumberList,
					setCurrencyDynFunc, "fcurrency");
		}
	}

	/**
	 * 转换引用字段为显示值（现金流量表）
	 *
	 * @param pageData
	 */
	public static void convertRefField(DynamicObjectCollection pageData) {
		convertRefField(pageData, DataModelPresetEnum.T_EPM_CASHFLOW, REF_IGNORE_LIST);
	}

	/**
	 * 转换引用字段为显示值
	 *
	 * @param pageData
	 */
	public static void convertRefField(DynamicObjectCollection pageData, DataModelPresetEnum presetEnum, Set<String> refIgnoreList) {
		// Show names come in a single batch per reference column. A row's value is replaced only
		// when a non-empty name exists, so values without a match keep their raw form.
		Map<String, Map<String, String>> refShowNameMap = qryRefShowName(pageData, presetEnum, refIgnoreList);
		if (MapUtils.isNotEmpty(refShowNameMap)) {
			for (DynamicObject pageDatum : pageData) {
				for (Map.Entry<String, Map<String, String>> entry : refShowNameMap.entrySet()) {
					Map<String, String> showNameMap = entry.getValue();
					if (MapUtils.isNotEmpty(showNameMap)) {
						String showName = showNameMap.get(pageDatum.getString(entry.getKey()));
						if (StringUtils.isNotEmpty(showName)) {
							pageDatum.set(entry.getKey(), showName);
						}
					}
				}
			}
		}
	}

	/**
	 * 获取组装字段对应的显示值
	 *
	 * @param pageData
	 * @return
	 */
	public static Map<String, Map<String, String>> qryRefShowName(DynamicObjectCollection pageData, DataModelPresetEnum presetEnum, Set<String> refIgnoreList) {
		// An empty page or a preset without a form id gives an empty map. This also guards the
		// pageData.get(0) call below.
		if (CollectionUtils.isEmpty(pageData) || StringUtils.isEmpty(presetEnum.getFormId())) {
			return Collections.emptyMap();
		}
		refIgnoreList = null != refIgnoreList ? refIgnoreList : Collections.emptySet();

		// Maps page property names to the aliases under which reference presets are keyed.
		// Properties without an alias find no preset.
		Map<String, String> dbFieldMapping = MetadataUtil.getPropertyToAlias(presetEnum.getFormId());
		Collection<EPDMDataModelPreset> refCollection = DataModelPresetHelper.getDataModelRefPresetByEnum(presetEnum);
		// If two presets share a field, toMap keeps the first one.
		Map<String, EPDMDataModelPreset> dimToPreset = refCollection.stream()
				.collect(Collectors.toMap(EPDMDataModelPreset::getField, a -> a, (v1, v2) -> v1));
		// 查询预设的引用属性字段
		Map<String, Pair<EPDMDataModelPreset, Set<String>>> dimToPresetByPropName = new HashMap<>(16);
		// Properties are taken from the first row's type, which assumes every row has the same
		// type.
		DataEntityPropertyCollection entityProperties = pageData.get(0).getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : entityProperties) {
			EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get(dbFieldMapping.get(property.getName()));
			if (epdmDataModelPreset != null && !refIgnoreList.contains(property.getName())) {
				// Only non-ignored properties whose alias has a reference preset get a pair: the
				// preset and an empty set for their values.
				dimToPresetByPropName.put(property.getName(), Pair.onePair(epdmDataModelPreset, new HashSet<>(16)));
			}
		}
		if (MapUtils.isEmpty(dimToPresetByPropName))
			return Collections.emptyMap();
		Map<String, Map<String, String>> refShowNameMap = new HashMap<>(16);
		// 查询每个属性字段的值集合
		for (DynamicObject pageDatum : pageData) {
			for (IDataEntityProperty property : entityProperties) {
				String propName = property.getName();
				String propValue = pageDatum.getString(propName);
				Pair<EPDMDataModelPreset, Set<String>> pair = dimToPresetByPropName.get(propName);
				if (pair != null && StringUtils.isNotEmpty(propValue)) {
					pair.p2.add(propValue);
				}
			}
		}
		// 查询值集合对应的显示值
		for (Map.Entry<String, Pair<EPDMDataModelPreset, Set<String>>> entry : dimToPresetByPropName.entrySet()) {
			Pair<EPDMDataModelPreset, Set<String>> pair = entry.getValue();
			// One batch query per reference column. It returns a map from raw value to show name,
			// which convertRefField applies row by row.
			refShowNameMap.put(entry.getKey(), DataModelPresetHelper.qryRefShowNameMulti(pair.p1, pair.p2));
		}

		return refShowNameMap;
	}

	/**
	 * 缓存动态对象类型
	 *
	 * @param pageCache
	 * @param dynType
	 */
	public static void setCacheDynType(IPageCache pageCache, DynamicObjectType dynType) {
		// Stores the type under a fixed key so that getCacheDynType can read it back on a later
		// request for the same page.
		pageCache.put("listDynamicObjectType", ObjectSerialUtil.toByteSerialized(dynType));
	}

	/**
	 * 获得缓存的动态对象类型 {@link #setCacheDynType(IPageCache, DynamicObjectType)}
	 *
	 * @param pageCache
	 * @return
	 */
	public static DynamicObjectType getCacheDynType(IPageCache pageCache) {
		DynamicObjectType type = null;
		String seria = pageCache.get("listDynamicObjectType");
		try {
			if (StringUtils.isNotEmpty(seria)) {
				type = (DynamicObjectType) ObjectSerialUtil.deSerializedBytes(seria);
			}
		} catch (Exception e) {
			//等同查不到：type = null
		}
		return type;
	}

	/**
	 * 设置现金流预设过滤字段的引用实体类型
	 *
	 * @param baseFormId
	 */
	public static void setFilterColumnEntityType(String baseFormId) {
		//现金项目
		setEntityType(baseFormId, CASH_FLOW_FILTER, "fcashflowitem", "gl_cashflowitem");
		//公司
		setEntityType(baseFormId, ENTITY_FILTER, "fentity", "bos_org");
		//期间
		setEntityType(baseFormId, PERIOD_FILTER, "fperiod", "bd_period");
	}

	/**
	 * 设置基础资料类型
	 *
	 * @param baseFormId    表单标识
	 * @param filterName    公共筛选字段
	 * @param fieldName     公共预设字段
	 * @param defaultEntity 预设默认类型
	 */
	public static void setEntityType(String baseFormId, String filterName, String fieldName, String defaultEntity) {
		setEntityType(baseFormId, filterName, fieldName, defaultEntity, DataModelPresetEnum.T_EPM_CASHFLOW);

	}

	/**
	 * 设置基础资料类型
	 *
	 * @param baseFormId    表单标识
	 * @param filterName    公共筛选字段
	 * @param fieldName     公共预设字段
	 * @param defaultEntity 预设默认类型
	 * @param dataModelPresetEnum 预设枚举
	 */
	public static void setEntityType(String baseFormId, String filterName, String fieldName, String defaultEntity, DataModelPresetEnum dataModelPresetEnum) {
		// The filter field must be a BasedataProp for the cast to work. If the field is absent,
		// the metadata is left unchanged.
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseFormId);
		Map<String, IDataEntityProperty> entityPropertyMap = dataEntityType.getAllFields();
		BasedataProp baseDataProp = (BasedataProp) entityPropertyMap.get(filterName);
		if (null == baseDataProp) {
			return;
		}

		// The referenced entity comes from the preset column configuration, falling back to
		// defaultEntity.
		String refEntityType = DataModelPresetHelper.getColumnEntityType(dataModelPresetEnum, fieldName, defaultEntity);
		try {
			// Metadata is fetched before either setter runs. If the lookup throws, the property
			// keeps its previous base entity and complex type.
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(refEntityType);
			baseDataProp.setBaseEntityId(refEntityType);
			baseDataProp.setComplexType(mainEntityType);
		} catch (Exception e) {
			//元数据获取失败：设置失败
		}
	}

	/**
	 * 初始化通用列表过滤字段默认值
	 *
	 * @param commonFilterColumns
	 */
	public static void initCommonFilterColumnsDefaultValue(List<FilterColumn> commonFilterColumns) {
		initCommonFilterColumnsDefaultValue(commonFilterColumns, DataModelPresetEnum.T_EPM_CASHFLOW);
	}

	/**
	 * 初始化通用列表过滤字段默认值
	 *
	 * @param commonFilterColumns
	 */
	public static void initCommonFilterColumnsDefaultValue(List<FilterColumn> commonFilterColumns, DataModelPresetEnum presetEnum) {
		for (FilterColumn commonFilterColumn : commonFilterColumns) {
			if (commonFilterColumn instanceof CommonBaseDataFilterColumn) {
				CommonBaseDataFilterColumn comm = (CommonBaseDataFilterColumn) commonFilterColumn;
				// The period filter defaults to the period whose number is the current system date
				// formatted as yyyyMM. If no such period exists, there is no default.
				if (comm.getFieldName().startsWith(PERIOD_FILTER)) {
					String refEntityId = DataModelPresetHelper.getColumnEntityType(presetEnum, "fperiod", "bd_period");
					// 期间默认设置当前期间
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM");
					DynamicObjectCollection currentPeriod = QueryServiceHelper.query(refEntityId, "id",
							new QFilter[] { new QFilter("number", "=", simpleDateFormat.format(new Date())) });
					if (!currentPeriod.isEmpty()) {
						comm.setDefaultValue(currentPeriod.get(0).getString("id"));
					}
				} else if (comm.getFieldName().startsWith("currency")) {
					// Any column whose name starts with "currency" defaults to the currency
					// numbered CNY, when one exists.
					DynamicObjectCollection currencyCNY = QueryServiceHelper.query("bd_currency", "id",
							new QFilter[] { new QFilter("number", "=", "CNY") });
					if (!currencyCNY.isEmpty()) {
						comm.setDefaultValue(currencyCNY.get(0).getString("id"));
					}
				}
			}
		}
	}

	/**
	 * 列表过滤：将引用属性的过滤值转换为对应编码集合
	 *
	 * @param filters
	 */
	public static void dealListFilterByRef(QFilter[] filters, DataModelPresetEnum presetEnum) {
		// The preset map and alias mapping are loaded once and shared by every filter in the
		// trees.
		Map<String, EPDMDataModelPreset> dimToPreset = getDataModelRefPresetMap(presetEnum);
		Map<String, String> dbFieldMapping = MetadataUtil.getPropertyToAlias(presetEnum.getFormId());
		for (QFilter e : filters) {
			QFBuilder.iterator(e, filter -> dealListFilterByRef(filter, dimToPreset, dbFieldMapping));
		}
	}

	/**
	 * 列表过滤：将引用属性的过滤值转换为对应编码集合
	 *
	 * @param filter
	 * @param dimToPreset
	 */
	public static void dealListFilterByRef(QFilter filter, Map<String, EPDMDataModelPreset> dimToPreset, Map<String, String> dbFieldMapping) {
		String property = filter.getProperty();
		String filterCP = filter.getCP();
		Object value = filter.getValue();
		if (value instanceof String) {
			String fieldNumberOrName = D.s(value);
			// Rewriting happens only for a non-empty String value, an operator from FilterCpByName
			// and a hint that checkHint accepts. Anything else passes through unchanged.
			if (StringUtils.isNotEmpty(fieldNumberOrName) && FilterCpByName.contains(filterCP.toLowerCase(Locale.ROOT)) && checkHint(
					filter.getQFilterHint())) {
				EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get(dbFieldMapping.get(property));
				boolean like = filterCP.equalsIgnoreCase("like") || filterCP.equalsIgnoreCase("not like");
				// For like and not like, the first and last characters are dropped, so "%ab%"
				// becomes "ab". Values shorter than two characters are kept as they are.
				fieldNumberOrName = like && StringUtils.isNotEmpty(fieldNumberOrName) && fieldNumberOrName.length() >= 2 ?
						fieldNumberOrName.substring(1, fieldNumberOrName.length() - 1) :
						fieldNumberOrName;
				Set<String> numbers = DataModelPresetHelper.qryRefNumberMulti(epdmDataModelPreset, fieldNumberOrName, like);
				// If no numbers match, the original text condition stays. Otherwise the value
				// becomes the number set under "in" or "not in".
				if (CollectionUtils.isNotEmpty(numbers)) {
					filter.__setValue(numbers);
					filter.__setCP(filterCP.equalsIgnoreCase("!=") || filterCP.equalsIgnoreCase("not like") ? "not in" : "in");
				}
			}
		}
	}

	/**
	 * 获取预设引用属性实体对象
	 *
	 * @param presetEnum
	 * @return
	 */
	public static Map<String, EPDMDataModelPreset> getDataModelRefPresetMap(DataModelPresetEnum presetEnum) {
		Collection<EPDMDataModelPreset> refCollection = DataModelPresetHelper.getDataModelRefPresetByEnum(presetEnum);
		return refCollection.stream()
				.collect(Collectors.toMap(EPDMDataModelPreset::getField, a -> a, (v1, v2) -> v1));
	}

	/**
	 * 检查模糊搜索提示是否支持使用引用字段
	 *
	 * @param hint
	 * @return
	 */
	public static boolean checkHint(QFilterHint hint) {
		// Like hints qualify only when they pad both sides, full-text like never qualifies, and a
		// null or other hint passes.
		if (hint instanceof LikeHint) {
			return ((LikeHint) hint).isAppendLeftPercent() && ((LikeHint) hint).isAppendRightPercent();
		} else if (hint instanceof NotLikeHint) {
			return ((NotLikeHint) hint).isAppendLeftPercent() && ((NotLikeHint) hint).isAppendRightPercent();
		} else if (hint instanceof FTLikeHint) {
			return false;
		}
		return true;
	}

	/**
	 * 设置过滤方案默认F7
	 *
	 * @param filterColumns
	 */
	public static void setFilterSchemeF7(List<FilterColumn> filterColumns) {
		// Company and period each get either the text column or the F7 base-data column in the
		// filter scheme.
		Map<String, EPDMDataModelPreset> dimToPreset = getDataModelRefPresetMap(DataModelPresetEnum.T_EPM_CASHFLOW);
		setFilterSchemeF7(filterColumns, dimToPreset, "entity", ENTITY_FILTER, "fentity");
		setFilterSchemeF7(filterColumns, dimToPreset, "period", PERIOD_FILTER, "fperiod");
	}

	/**
	 * 设置过滤方案默认F7
	 *
	 * @param filterColumns 查询方案字段
	 * @param dimToPreset   预设字段内容
	 * @param strFilterName 代字段唯一标识
	 * @param fieldName     公共预设字段
	 */
	public static void setFilterSchemeF7(List<FilterColumn> filterColumns, Map<String, EPDMDataModelPreset> dimToPreset, String strFilterName,
			String baseDataFilterName, String fieldName) {
		EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get(fieldName);
		// Columns are removed only when the list-scheme F7 switch is on. Otherwise both columns
		// stay.
		if (EPMDBalanceServiceHelper.isEpmlListShowSchemeF7()) {
			boolean isShowF7 = null != epdmDataModelPreset && DataModelRefTypeEnum.Entityobject.name().equals(epdmDataModelPreset.getRefType());
			FilterColumn baseDataF = filterColumns.stream().filter(e -> e.getFieldName().startsWith(baseDataFilterName)).findFirst()
					.orElseGet(() -> null);
			FilterColumn strF = filterColumns.stream().filter(e -> e.getFieldName().equals(strFilterName)).findFirst().orElseGet(() -> null);
			// The F7 column is kept only if the preset references an entity object and the scheme
			// has a SchemeBaseDataFilterColumn for it. Otherwise the base-data column is dropped,
			// but only when a text column exists to replace it.
			if (isShowF7 && baseDataF instanceof SchemeBaseDataFilterColumn) {
				// 引用实体且存在F7过滤列：移除文本过滤列
				filterColumns.remove(strF);
			} else {
				// 否则保留文本过滤列，移除基础资料过滤列
				if (null != strF) {
					filterColumns.remove(baseDataF);
				}
			}
		}
	}

	/**
	 * 查询为Entity属性的筛选过滤条件
	 *
	 * @param property
	 * @param filterCP
	 * @param value
	 * @param entityName
	 * @param dataEntityType
	 * @param billNo
	 * @return
	 */
	public static DynamicObjectCollection queryNumberEntityFilter(String property, String filterCP, Object value, String entityName,
																  BillEntityType dataEntityType, String billNo) {
		DynamicObjectCollection query;
		// A property ending in ".id" compares against the entity's primary key. Any other property
		// compares against its number field. Either way, only the number column is returned.
		if (property.endsWith(".id")) {
			query = QueryServiceHelper.query(entityName, billNo, new QFilter[] { new QFilter(dataEntityType.getPrimaryKey().getName(), filterCP, value) });
		} else {
			query = QueryServiceHelper.query(entityName, billNo, new QFilter[] { new QFilter(billNo, filterCP, value) });
		}
		return query;
	}

	/**
	 * 转换实体类型的筛选条件
	 *
	 * @param entityName       查询表单
	 * @param filter           过滤字段
	 * @param property         过滤属性
	 * @param filterCP         过滤条件
	 * @param baseFilterFlag   快速筛选属性标志
	 * @param replaceProperty  替换属性方法
	 */
	public static void convertEntityFilter(String entityName, QFilter filter, String property, String filterCP, String baseFilterFlag, Consumer<Object> replaceProperty) {
		Object value = filter.getValue();
		BillEntityType dataEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(entityName);
		// The entity's number field is both the queried column and the source of the values the
		// rewritten filter compares against.
		String billNo = dataEntityType.getBillNo();
		// Empty values, "is not null" and "!=" with an empty value need no lookup. The property is
		// only cut back to its real name.
		if (value instanceof QEmptyValue || filterCP.equalsIgnoreCase("is not null")
				|| (filterCP.equalsIgnoreCase("!=") && StringUtils.isEmpty(D.s(value)))) {
			// entity is null or is not null
			replaceFilterProperty(filter, property, baseFilterFlag, replaceProperty);
		} else {
			DynamicObjectCollection query = queryNumberEntityFilter(property, filterCP, value, entityName, dataEntityType, billNo);
			if (query.isEmpty()) {
				// When nothing matches, the filter becomes property "1", "=" and 0, that is 1 = 0,
				// which matches no row.
				filter.__setProperty("1");
				filter.__setCP("=");
				filter.__setValue(0);
			} else {
				replaceFilterProperty(filter, property, baseFilterFlag, replaceProperty);
				List<Object> list = query.stream().map(dy -> dy.get(billNo)).collect(Collectors.toList());
				Object v;
				boolean cpModify;
				// A replaceProperty callback may change the operator. If the new one is "in", the
				// full list is used; otherwise only the first number. Without a callback, the
				// operator is unchanged and becomes "in" with every number, so
				// "entitybasefilter.number = X" turns into "entity in [X]".
				cpModify = !filterCP.equalsIgnoreCase(filter.getCP());
				if (cpModify) {
					// 同时兼容只有一个值
					v = "in".equalsIgnoreCase(filter.getCP()) ? list : list.get(0);
				} else {
					v = list;
					filter.__setCP("in");
				}
				filter.__setValue(v);
			}
		}
	}


	/**
	 *  替换过滤属性方法（转换方案需要将默认的属性替换走）
	 * @param filter
	 * @param property
	 * @param baseFilterFlag
	 * @param replaceProperty
	 */
	public static void replaceFilterProperty(QFilter filter, String property, String baseFilterFlag, Consumer<Object> replaceProperty) {
		// replace：默认使用默认的，单独处理替换类型
		int base = property.indexOf(baseFilterFlag);
		// Requiring an index above zero keeps the prefix non-empty, so "currencybasefilter.id"
		// becomes "currency". A property without the flag keeps its name.
		if (base > 0) {
			filter.__setProperty(property.substring(0, base));
		}
		if (null != replaceProperty) {
			// The callback gets null and must carry out its own replacement after the default one.
			replaceProperty.accept(null);
		}
	}


	/**
	 * 禁止实例化
	 */
	private EPMLCashFlowHelper() {
		// A reflective call to the constructor also fails, with a localized message naming the
		// class.
		String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "EPMLCashFlowHelper_2", "epm-epml-business"),
				getClass().getName());
		throw new IllegalStateException(msg);
	}
}
