/*
 * Static helpers for the voucher list and its export. They build the list's columns from user
 * presets and rewrite front-end filter conditions: org and period base-data filters, and row ids
 * given as strings. They also register temporary row properties on the list's dynamic type, then
 * fill each page of rows with account names, currency objects and a joined dimension summary.
 * registerProperty adds the account-name, summary and currency properties that
 * dealAccountNameAndAccountingToDy later writes. Account names in both the list and the export are
 * resolved in batches: rows queue deferred setters, one lookup fills a shared map, and then the
 * setters run. The class cannot be instantiated, and ButtonEnum pairs each voucher action's label
 * with its success message.
 */
package kd.epm.epdm.business.voucher;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.cashflow.EPMLCashFlowHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetFieldTypeEnum;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * description: 凭证ServiceHelper
 *
 */
public class EPMDVoucherServiceHelper {

    /**
     * Prefix of filter property names that getBaseDataFilterEntityName and setDefaultFilterValue
     * treat as the org filter. Matching uses startsWith, so any property beginning with this text
     * qualifies.
     */
    public static final String ORG_FILTER = "orgbasedata";

    /**
     * Prefix of filter property names treated as the accounting-period filter, also matched with
     * startsWith.
     */
    public static final String PERIOD_FILTER = "periodbasedata";

    /**
     * Same text as VOUCHER_ROW_DIM. Here it prefixes the base-currency object property registered
     * in registerProperty.
     */
    public static final String VOUCHER_ROWS = "voucherrows.";

    /**
     * Row account number. It is read to look up account names and is excluded from reference
     * conversion through REF_IGNORE_LIST.
     */
    public static final String VOUCHER_ROW_ACCOUNT = "voucherrows.account";

    /**
     * Temporary string property that holds the joined dimension summary. registerProperty
     * registers it and dealAccounting fills it.
     */
    private static final String VOUCHER_ROWS_ACCOUNTING = "voucherrows.accounting";

    /**
     * Temporary string property for the account name. It is filled by deferred setters after the
     * batch lookup.
     */
    private static final String VOUCHER_ROWS_ACCOUNT_NAME = "voucherrows.accountname";

    /**
     * Prefix joined with each assigned dimension name; for example, dimension "dept" becomes
     * "voucherrows.dept".
     */
    public static final String VOUCHER_ROW_DIM = "voucherrows.";

    /**
     * Holds the transaction currency as a number string; its value is the key used to look up the
     * currency object.
     */
    public static final String CURRENCY_STR = "voucherrows.currencystr";

    /**
     * Receives the currency object found for the number in CURRENCY_STR.
     */
    public static final String CURRENCY = "voucherrows.currency";

    /**
     * 不做引用字段转换的字段
     */
    public static final List<String> REF_IGNORE_LIST = Lists.newArrayList(VOUCHER_ROW_ACCOUNT);

    /**
     * 用户设置预设，并根据设置内容对列表新增/修改字段。
     */
    public static void addUserPresetToCol(List<IListColumn> listColumns) {
        // Delegates to the shared preset helper for the voucher data model and passes
        // dealDataModelPreset as the callback that adjusts the user's presets.
        DataModelPresetHelper.addUserPresetToCol(listColumns,
                DataModelPresetEnum.T_EPM_VOUCHER,
                6,
                EPMDVoucherServiceHelper::dealDataModelPreset);
    }

    /**
     * 处理预设的东西
     * 设置所有的「行字段」显示为「列过滤条件」
     *
     * @param userSettingFields
     */
    public static void dealDataModelPreset(Multimap<String, EPDMDataModelPreset> userSettingFields) {
        // Guava's Multimap.get returns an empty collection for an absent key, so a user with no
        // line-field presets leaves everything unchanged.
        Collection<EPDMDataModelPreset> lineField = userSettingFields.get(DataModelPresetFieldTypeEnum.Line.name());
        // Mutates the preset objects in place, so the caller's multimap carries the column-filter
        // flag afterwards.
        lineField.stream().forEach(e -> e.setColumnFilter(true));
    }


    /**
     * 凭证导出
     */
    public static void export(BillList billList, boolean list,
                              DynamicObjectType objectType, Multimap<String, String> oriFieldsMap) {

        //行维度预设
        Collection<EPDMDataModelPreset> dataModelPresetsLineDim = DataModelPresetHelper.getDataModelPresetsLineDim();
        /*
         *  维度预设
         *  键：维度字段，值：预设
         */
        Map<String, EPDMDataModelPreset> dimToPreset = dataModelPresetsLineDim.stream()
                .collect(Collectors.toMap(EPDMDataModelPreset::getField, a -> a, (v1, v2) -> v1));
        //分配的分录行维度
        Set<String> dimSetting = DataModelPresetHelper.getDimSetting();

        /* 凭证映射表  键：字段别名（大写）， 值：属性
         * */
        Map<String, IDataEntityProperty> aliasToProperty = MetadataUtil.getAliasToProperty("epdm_voucherdesc");

        // The anonymous subclass keeps the base filter handling and then passes the service's own
        // filters to the static org/period rewrite and the related-column handling.
        ExportBillListService service = new ExportVoucherService(billList, ResManager.loadKDString("凭证导出", "EPMDVoucherServiceHelper_1", "epm-epml-business", new Object[0])) {

            @Override
            public void dealCommonBaseDataFilter() {
                super.dealCommonBaseDataFilter();
                // Converts the service's filter collection to an array for the static overload
                // below, which walks nested conditions.
                EPMDVoucherServiceHelper.dealCommonBaseDataFilter(filters.toArray(new QFilter[0]));
            }
        };
        // convertRefField is handed over as the row converter, so exported reference values get
        // the same number-to-name replacement as the list.
        service.setList(list, objectType, EPMDVoucherServiceHelper::convertRefField);
        service.setOriFieldsMap(oriFieldsMap);
        //处理公共字段基础数据条件
        service.dealCommonBaseDataFilter();

        /*
         * 添加维度字段到查询字段
         */
        for (String alias : dimToPreset.keySet()) {
            // Aliases are upper-cased with Locale.ROOT to match the upper-case keys of
            // aliasToProperty. Every line-dimension preset field is expected to have a matching
            // alias in the description metadata.
            IDataEntityProperty property = aliasToProperty.get(alias.toUpperCase(Locale.ROOT));

            String name = property.getName();
            service.addSelectFields(name);
        }

        //处理科目名称所用
        List<String> accNumbers = new LinkedList<>();
        // Deferred account-name writes: numbers are queued here, one lookup fills
        // accNumberNameMap, and then each queued runnable writes its cell.
        List<Runnable> setAccName = new LinkedList<>();
        Map<String, String> accNumberNameMap = new HashMap<>(16);
        //多组织模式下科目版本（科目分配的组织）-科目编码-科目名称
        Table<String, String, String> accEntityTable = HashBasedTable.create();
        // For each exported row, reads the account number through the row's real field name and
        // either writes a cached name at once or queues the number and a deferred cell write.
        service.addUserActions("accountname", (row, cell) -> {
            String realField = service.convertToDynField(row, "account");
            String accNumber = ExportBillListService.getRowStringValue(row, realField);
            //尚未处理的科目编码
            if (!accNumberNameMap.containsKey(accNumber)) {
                accNumbers.add(accNumber);
                // putIfAbsent returns the current name, or inserts null and returns null when none
                // was found. Once these writes have run, each queued number is a key in the map.
                // Within one batch nothing enters the map before the callback runs, so repeated
                // numbers are queued again. The else branch serves numbers resolved in an earlier
                // batch.
                setAccName.add(() -> cell.setCellValue(accNumberNameMap.putIfAbsent(accNumber, null)));
            } else {//去重
                cell.setCellValue(accNumberNameMap.get(accNumber));
            }

            //多组织模式增强
            String entity = ExportBillListService.getRowStringValue(row, service.convertToDynField(row, "orgrow"));
            // Passes the row's org together with the same queue, map and table, so the balance
            // helper can adjust the name per org when accounts are assigned by organisation.
            EPMDBalanceServiceHelper.extCustomizeRowSetAccName(row, cell, accNumber, entity, setAccName, accNumberNameMap, accEntityTable);

        });

        //处理业务分录
        service.addUserActions("accounting", (row, cell) -> {
            // Builds "content:value" pairs joined by commas. For example, with dimension dept,
            // preset fdept of content "部门" and value "D01", the cell shows "部门:D01".
            StringJoiner joiner = new StringJoiner(",");

            for (String propertyName : dimSetting) {
                //添加维度前缀
                String key = "f" + propertyName;
                // Preset fields carry an "f" prefix in front of the dimension name; dimensions
                // without a preset are left out of the summary.
                EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get(key);
                if (epdmDataModelPreset == null) {
                    continue;
                }
                String name = epdmDataModelPreset.getContent();
                String realField = service.convertToDynField(row, propertyName);
                String value = ExportBillListService.getRowStringValue(row, realField);
                //如果整列被过滤，value 为null
                if (service.noPermFieldDeal(propertyName, null) || null == value) {
                    continue;
                }
                joiner.add(name + ":" + value);
            }
            cell.setCellValue(joiner.toString());

        });

        EntityType entityType = billList.getEntityType();
        DataEntityPropertyCollection properties = entityType.getProperties();
        //处理下拉框
        properties.stream()
                .filter(property -> property instanceof ComboProp)
                .map(ComboProp.class::cast)
                .forEach(p -> {
                    // Maps each stored combo value to its localized label. A cell whose value has
                    // no item gets null.
                    Map<String, String> comboNames = p.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, i -> i.getName().getLocaleValue()));

                    // Resolves the combo's alias to the description-metadata field name, which is
                    // then converted per row to the real data field.
                    IDataEntityProperty property = aliasToProperty.get(p.getAlias().toUpperCase(Locale.ROOT));
                    String colNumber = property.getName();
                    service.addUserActions(p.getName(), (row, cell) -> {
                        cell.setCellValue(comboNames.get(ExportBillListService.getRowStringValue(row, service.convertToDynField(row, colNumber))));
                    });
                });

        // The permission filter is added before queryData so every query batch respects data
        // permissions.
        BillListServicePermHelper.setPermQfilter(service, DataModelPresetEnum.T_EPM_VOUCHER);
        // After a query batch, resolves the queued account numbers and runs their setters. Both
        // queues are then cleared so the next batch does not repeat these lookups or writes.
        service.queryData(() -> {
            //处理科目名称
            EPMDBalanceServiceHelper.extResolveAccName(accEntityTable);
            DataModelPresetHelper.queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_VOUCHER, accNumberNameMap, accNumbers, setAccName);
            accNumbers.clear();
            setAccName.clear();
        });
        // Runs after all select fields, cell actions and filters are in place.
        service.export();
    }


    /**
     * 处理前端公共字段过滤条件
     *
     * @param filters 过滤条件
     */
    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        // QFBuilder.iterator visits each nested condition, so org and period conditions inside
        // compound filters are also rewritten.
        for (QFilter e : filters) {
            QFBuilder.iterator(e, filter -> dealCommonBaseDataFilter(filter));
        }
        //处理相关列字段
        EPMLCashFlowHelper.dealListFilterByRef(filters, DataModelPresetEnum.T_EPM_VOUCHER);
    }


    public static void dealCommonBaseDataFilter(QFilter filter) {
        String property = filter.getProperty();
        String filterCP = filter.getCP();
        // Returns an empty name for properties that are neither org nor period filters, and those
        // filters are left untouched.
        String entityName = getBaseDataFilterEntityName(property);
        if (StringUtils.isNotEmpty(entityName)) {
            EPMLCashFlowHelper.convertEntityFilter(entityName, filter, property, filterCP, "basedata", null);
        }
    }


    /**
     * 根据属性获取实体类型
     *
     * @param property
     * @return
     */
    public static String getBaseDataFilterEntityName(String property) {
        // Defaults to an empty string so that callers can test with isNotEmpty.
        String entityName = "";
        if (property.startsWith(ORG_FILTER)) {
            // The entity type comes from the voucher's preset configuration for fentity, with
            // "bos_org" supplied as the default.
            entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_VOUCHER, "fentity", "bos_org");
        } else if (property.startsWith(PERIOD_FILTER)) {
            entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_VOUCHER, "fperiod", "bd_period");
        }
        return entityName;
    }

    /**
     * Converts id values given as strings into longs for conditions on voucherrows.id. For
     * example, "123" becomes 123L and Object[]{"1","2"} becomes long[]{1,2}. Other value types are
     * kept as they are.
     */
    public static void dealVoucherrowsFilter(QFilter[] filters) {
        for (QFilter e : filters) {
            QFBuilder.iterator(e, filter -> {
                if ("voucherrows.id".equals(filter.getProperty())) {
                    Object value = filter.getValue();
                    if (value instanceof String) {
                        filter.__setValue(Long.parseLong((String) value));
                    } else if (null != value && value.getClass().isArray() && value.getClass().getComponentType() == Object.class) {
                        Object[] arr = (Object[]) value;
                        long[] newValue = new long[arr.length];
                        for (int i = 0, length = arr.length; i < length; i++) {
                            newValue[i] = Long.parseLong((String) arr[i]);
                        }
                        filter.__setValue(newValue);
                    }
                }
            });
        }
    }

    /**
     * 重新注册视图 selectFields 属性
     *
     * @param dt
     * @param selectFields
     * @return
     */
    public static String registerProperty(DynamicObjectType dt, String selectFields) {
        // Builds the returned select list by appending ",field" for each field that is added. For
        // example, dimension dept added to "id,voucherrows.account" gives
        // "id,voucherrows.account,voucherrows.dept".
        StringBuilder selectFieldsFinal = new StringBuilder(selectFields);

        //注册临时字段
        dt.registerSimpleProperty(new DynamicSimpleProperty(VOUCHER_ROWS_ACCOUNTING, String.class, null));
        // Both temporary properties are registered on every call; they have no database column and
        // are only filled in memory.
        dt.registerSimpleProperty(new DynamicSimpleProperty(VOUCHER_ROWS_ACCOUNT_NAME, String.class, null));
        //注册维度字段
        Set<String> dimSetting = DataModelPresetHelper.getDimSetting();

        // Each assigned dimension becomes a string row property named "voucherrows." plus the
        // dimension name.
        for (String dim : dimSetting) {
            String dimRow = VOUCHER_ROW_DIM + dim;
            // A field already present is neither appended to the select list nor registered again.
            if (selectFields.contains(dimRow)) {
                continue;
            }
            selectFieldsFinal.append(",").append(dimRow);
            dt.registerSimpleProperty(new DynamicSimpleProperty(dimRow, String.class, null));
        }
        // Registered as an object property without being added to the select list; it is filled
        // later with the currency object matching the base-currency number.
        dt.registerProperty(EPMDVoucherServiceHelper.VOUCHER_ROWS + "basecurrencybasedata", DynamicObject.class, null, false);

        // Read after the registrations above, so registerDefault sees those properties as well.
        DataEntityPropertyCollection properties = dt.getProperties();
        registerDefault(dt, selectFieldsFinal, properties, VOUCHER_ROW_ACCOUNT, VOUCHER_ROWS_ACCOUNT_NAME, "voucherrows.basecurrency", CURRENCY_STR, CURRENCY);

        return selectFieldsFinal.toString();
    }

    /**
     * For each key the type does not have yet, appends it to the select list and registers it as a
     * string property. Keys already present are skipped.
     */
    private static void registerDefault(DynamicObjectType dt, StringBuilder selectFieldsFinal, DataEntityPropertyCollection properties, String... defaultKeys) {
        for (String defaultKey : defaultKeys) {
            if (!properties.containsKey(defaultKey)) {
                selectFieldsFinal.append(",").append(defaultKey);
                dt.registerSimpleProperty(new DynamicSimpleProperty(defaultKey, String.class, null));
            }
        }
    }

    /**
     * 处理科目名称 业务分录
     *
     * @param pageData
     */
    public static void dealAccountNameAndAccountingToDy(DynamicObjectCollection pageData, IFormView formView) {

        // Parallel queues: each row adds its account number and a setter that reads the shared map
        // after the batch lookup.
        List<String> accList = new ArrayList<>(pageData.size());
        List<Runnable> setAccNameFunc = new ArrayList<>(pageData.size());
        Map<String, String> accNumberNameMap = new HashMap<>(16);

        // A set, so each currency number is looked up once however many rows use it.
        Set<String> currencyList = new HashSet<>(pageData.size());
        List<Runnable> setCurrencyFunc = new ArrayList<>(pageData.size());
        Map<String, DynamicObject> numberDynamicMap = new HashMap<>(16);

        for (DynamicObject pageDatum : pageData) {
            // 科目名称
            String accNumber = pageDatum.getString(VOUCHER_ROW_ACCOUNT);
            // Every row is queued, including empty or repeated account numbers.
            accList.add(accNumber);
            setAccNameFunc.add(() -> pageDatum.set(VOUCHER_ROWS_ACCOUNT_NAME, accNumberNameMap.get(accNumber)));

            // The base-currency number is resolved to an object and stored in the
            // basecurrencybasedata property that registerProperty registered.
            String baseCurNumberStr = pageDatum.getString("voucherrows.basecurrency");
            if (StringUtils.isNotEmpty(baseCurNumberStr)) {
                currencyList.add(baseCurNumberStr);
                setCurrencyFunc.add(() -> pageDatum.set("voucherrows.basecurrencybasedata", numberDynamicMap.get(baseCurNumberStr)));
            }

            String curNumberStr = pageDatum.getString(CURRENCY_STR);
            if (StringUtils.isNotEmpty(curNumberStr)) {
                currencyList.add(curNumberStr);
                setCurrencyFunc.add(() -> pageDatum.set(CURRENCY, numberDynamicMap.get(curNumberStr)));
            }
        }
        // Each helper fills its map from the queued numbers and then runs the queued setters.
        DataModelPresetHelper.queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_VOUCHER, accNumberNameMap, accList, setAccNameFunc);
        DataModelPresetHelper.queryCurrencyAccNumberIdMapThenDoAction2(numberDynamicMap, currencyList, setCurrencyFunc);
        // All voucher data-model presets. The reference-typed ones drive value conversion, and all
        // of them supply summary prefixes; on duplicate fields the first preset wins.
        Collection<EPDMDataModelPreset> refCollection = DataModelPresetHelper.queryPresetByFilter(qFilter -> qFilter.and("datamodel.number", "=", DataModelPresetEnum.T_EPM_VOUCHER.getNumber())).values();
        //处理维度特殊  引用字段
        Map<String, EPDMDataModelPreset> dimToPresetRef = refCollection.stream().
                filter(e -> StringUtils.isNotEmpty(e.getRefType()))
                .collect(Collectors.toMap(EPDMDataModelPreset::getField, a -> a, (v1, v2) -> v1));

        //所有
        Map<String, EPDMDataModelPreset> dimToPreset = refCollection.stream()
                .collect(Collectors.toMap(EPDMDataModelPreset::getField, a -> a, (v1, v2) -> v1));


        Set<String> dimSetting = DataModelPresetHelper.getDimSetting();

        BillList bill = formView.getControl("billlistap");
        List<IListColumn> showListColumns = bill.getShowListColumns();
        //列表根据字段设置过滤
        showListColumns.removeIf(c -> c.getUserVisible() % 2 == 0);
        //show字段集合
        Set<String> showColumnSet = showListColumns.stream().map(f -> f.getFieldName()).collect(Collectors.toSet());
        //过滤字符串null => ""
        filterNullStr(pageData);
        convertRefField(dimToPresetRef, pageData);

        for (DynamicObject pageDatum : pageData) {
            // Builds each row's dimension summary after conversion, so the summary shows display
            // names.
            dealAccounting(dimSetting, pageDatum, dimToPreset, showColumnSet);
        }
    }

    /**
     * 过滤掉所有字符串字段 null
     *
     * @param pageData
     */
    private static void filterNullStr(DynamicObjectCollection pageData) {
        // For every property of every row, a value whose string form is "null" is replaced by an
        // empty string.
        DataEntityPropertyCollection entityProperties = pageData.getDynamicObjectType().getProperties();
        for (DynamicObject dynamicObject : pageData) {
            for (IDataEntityProperty property : entityProperties) {
                //字符串类型过滤掉 null字符串
                String fieldVal = D.s(dynamicObject.getString(property));
                if ("null".equals(fieldVal)) {
                    dynamicObject.set(property, "");
                }
            }
        }
    }


    /**
     * 转换引用字段
     *
     * @param pageData
     */
    public static void convertRefField(DynamicObjectCollection pageData) {
        //所有引用字段预设
        Collection<EPDMDataModelPreset> refCollection =
                DataModelPresetHelper.getDataModelRefPresetByEnum(DataModelPresetEnum.T_EPM_VOUCHER);
        //处理维度特殊 引用字段
        Map<String, EPDMDataModelPreset> dimToPreset = refCollection.stream()
                .collect(Collectors.toMap(EPDMDataModelPreset::getField, a -> a, (v1, v2) -> v1));
        // Loads only reference presets for the voucher model; on duplicate fields the first preset
        // is kept.
        convertRefField(dimToPreset, pageData);
    }

    private static void convertRefField(Map<String, EPDMDataModelPreset> dimToPreset,
                                        DynamicObjectCollection pageData) {
        // Maps property names to database aliases of epdm_voucher so that each property can be
        // matched to its preset field.
        Map<String, String> dbFieldMapping
                = MetadataUtil.getPropertyToAlias("epdm_voucher");
        //数据实体属性集合
        DataEntityPropertyCollection entityProperties = pageData.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : entityProperties) {
            // The account keeps its number; its name goes into a separate property instead.
            if (REF_IGNORE_LIST.contains(property.getName())) {
                continue;
            }
            //关联的预设value转换成name
            EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get(dbFieldMapping.get(property.getName()));
            if (epdmDataModelPreset == null) {
                continue;
            }
            //所有分录行
            Set<String> valueList = new HashSet<>(10);
            for (DynamicObject pageDatum : pageData) {
                if (StringUtils.isNotEmpty(pageDatum.getString(property.getName()))) {
                    valueList.add(pageDatum.getString(property.getName()));
                }
            }
            //number ->name
            Map<String, String> showNameMap = DataModelPresetHelper.qryRefShowNameMulti(epdmDataModelPreset, valueList);
            // Nothing to replace, so the second pass over the rows is skipped.
            if (showNameMap.isEmpty()) {
                continue;
            }
            for (DynamicObject pageDatum : pageData) {
                // Only values found in the map are replaced. For example, with {D01:"Sales"}, rows
                // holding D01 show "Sales" and rows holding D02 stay unchanged.
                if (showNameMap.containsKey(pageDatum.getString(property.getName()))) {
                    pageDatum.set(property.getName(), showNameMap.get(pageDatum.getString(property.getName())));
                }
            }
        }
    }

    private static void dealAccounting(Set<String> dimSetting, DynamicObject pageDatum,
                                       Map<String, EPDMDataModelPreset> dimToPreset,
                                       Set<String> showColumnSet) {
        // Joined with semicolons, whereas the export cell uses commas. For example, with
        // dimensions dept (shown as a column) and proj = "P1" with preset content "项目", the result
        // is "项目:P1".
        StringJoiner joiner = new StringJoiner(";");
        DataEntityPropertyCollection properties = pageDatum.getDataEntityType().getProperties();
        for (String propertyName : dimSetting) {
            // Dimensions that registerProperty did not add to this type are skipped.
            if (!properties.containsKey(VOUCHER_ROW_DIM + propertyName)) {
                //表体没有属性
                continue;
            }
            //已展示不用处理
            if (showColumnSet.contains(VOUCHER_ROW_DIM + propertyName)) {
                continue;
            }
            String showName = pageDatum.getString(VOUCHER_ROW_DIM + propertyName);
            if (StringUtils.isNotEmpty(showName)) {
                //添加前缀
                if (dimToPreset.containsKey("f" + propertyName)) {
                    //处理引用字段
                    EPDMDataModelPreset preset = dimToPreset.get("f" + propertyName);
                    // Prefixes the preset's content; a dimension without an "f" preset keeps only
                    // its raw value.
                    showName = preset.getContent() + ":" + showName;
                }

                joiner.add(showName);
            }
        }
        // An empty string is stored when no dimension qualifies.
        pageDatum.set(VOUCHER_ROWS_ACCOUNTING, joiner.toString());
    }


    /**
     * Sets the referenced entity type of the org and period filter columns on the epdm_voucher
     * form.
     */
    public static void setFilterColumnEntityType() {
        String baseFormId = "epdm_voucher";

        setEntityType(baseFormId, ORG_FILTER, "fentity", "bos_org");
        setEntityType(baseFormId, PERIOD_FILTER, "fperiod", "bd_period");

    }

    public static void setEntityType(String baseFormId, String filterName, String fieldName, String defaultEntity) {
        // Passes the voucher data model so the shared cash-flow helper reads the voucher's
        // presets.
        EPMLCashFlowHelper.setEntityType(baseFormId, filterName, fieldName, defaultEntity, DataModelPresetEnum.T_EPM_VOUCHER);
    }

    /**
     * 会计期间 默认值设置成当前会计期间
     *
     * @param commonFilterColumns 过滤字段
     */
    public static void setDefaultFilterValue(List<FilterColumn> commonFilterColumns) {
        // Only base-data filter columns whose field starts with the period prefix are given a
        // default value.
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if (commonFilterColumn instanceof CommonBaseDataFilterColumn) {
                CommonBaseDataFilterColumn comm = (CommonBaseDataFilterColumn) commonFilterColumn;
                if (comm.getFieldName().startsWith(PERIOD_FILTER)) {
                    String refEntityId = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_VOUCHER, "fperiod", "bd_period");
                    DateTimeFormatter simpleDateFormat = DateTimeFormatter.ofPattern("yyyyMM");
                    // Looks for a period whose number equals the current year and month formatted
                    // as yyyyMM. When several match, the first one's id is used; when none
                    // matches, no default is set.
                    DynamicObjectCollection currentPeriod = QueryServiceHelper.query(refEntityId, "id",
                            new QFilter[]{new QFilter("number", "=", simpleDateFormat.format(LocalDateTime.now()))});
                    if (!currentPeriod.isEmpty()) {
                        comm.setDefaultValue(currentPeriod.get(0).getString("id"));
                    }
                }
            }
        }
    }

    public static void setFilterSchemeF7(List<FilterColumn> filterColumns) {
        // Reference presets of the voucher model decide how the org and period F7 selectors are
        // set up.
        Map<String, EPDMDataModelPreset> dimToPreset = EPMLCashFlowHelper.getDataModelRefPresetMap(DataModelPresetEnum.T_EPM_VOUCHER);

        EPMLCashFlowHelper.setFilterSchemeF7(filterColumns, dimToPreset, "orgrow", ORG_FILTER, "fentity");
        EPMLCashFlowHelper.setFilterSchemeF7(filterColumns, dimToPreset, "periodrow", PERIOD_FILTER, "fperiod");

    }

    /**
     * 构造器
     *
     * @throws IllegalStateException
     */
    private EPMDVoucherServiceHelper() {
        // Throws on every call, so the class can be used only through its static members.
        String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "EPMDVoucherServiceHelper_2", "epm-epml-business", new Object[0]), getClass().getName());
        throw new IllegalStateException(msg);
    }


    /**
     * 按钮枚举
     */
    public enum ButtonEnum {
        /**
         * Each constant pairs a multilingual button label with a success message whose %1$s
         * placeholder is filled by the caller.
         */
        SAVE(new MultiLangEnumBridge("保存", "EPMDVoucherServiceHelper_3", "epm-epml-business"),
                new MultiLangEnumBridge("%1$s保存成功。", "EPMDVoucherServiceHelper_4", "epm-epml-business")),
        SUBMIT(new MultiLangEnumBridge("提交", "EPMDVoucherServiceHelper_5", "epm-epml-business"),
                new MultiLangEnumBridge("%1$s提交成功。", "EPMDVoucherServiceHelper_6", "epm-epml-business")),
        REJECT(new MultiLangEnumBridge("驳回", "EPMDVoucherServiceHelper_7", "epm-epml-business"),
                new MultiLangEnumBridge("%1$s驳回成功。", "EPMDVoucherServiceHelper_8", "epm-epml-business")),
        REPOSTING(new MultiLangEnumBridge("反过账", "EPMDVoucherServiceHelper_9", "epm-epml-business"),
                new MultiLangEnumBridge("%1$s反过账成功。", "EPMDVoucherServiceHelper_10", "epm-epml-business")),
        POSTING(new MultiLangEnumBridge("过账", "EPMDVoucherServiceHelper_11", "epm-epml-business"),
                new MultiLangEnumBridge("%1$s过账成功。", "EPMDVoucherServiceHelper_12", "epm-epml-business"));

        /**
         * Localized label of the action; it is resolved to text on each call to getButtonName.
         */
        private final MultiLangEnumBridge buttonName;

        /**
         * Localized success message template containing one %1$s placeholder.
         */
        private final MultiLangEnumBridge successTip;

        ButtonEnum(MultiLangEnumBridge buttonName, MultiLangEnumBridge successTip) {
            this.buttonName = buttonName;
            this.successTip = successTip;
        }

        public String getButtonName() {
            // Resolves to the current locale's text each time it is called instead of caching a
            // string.
            return this.buttonName.getLocaleString().getLocaleValue();
        }

        public MultiLangEnumBridge getButtonNameLocale() {
            return this.buttonName;
        }

        public String getSuccessTip() {
            return successTip.getLocaleString().getLocaleValue();
        }

        public MultiLangEnumBridge getSuccessTipLocale() {
            // Returns the multilingual bridge itself, for callers that format the message with
            // their own locale handling.
            return this.successTip;
        }
    }

}
