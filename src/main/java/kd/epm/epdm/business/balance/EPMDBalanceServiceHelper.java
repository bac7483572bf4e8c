/*
 * Static helper for the balance table behind list and export screens. It rewrites list filters so
 * that placeholder filter columns for account, entity, period and currency become base-data
 * filters, fills account names and currency objects into page rows, sets up filter columns, and
 * exports the list to a spreadsheet. Name and currency lookup follow one pattern: each row records
 * its lookup key plus a deferred Runnable, then a helper batch-queries the keys into a shared map
 * and runs the Runnables, which read from that map. Export also lets extension plugins adjust each
 * row and resolve names before that batch runs. The database route is fixed once, at class load,
 * from the balance entity's metadata.
 */
package kd.epm.epdm.business.balance;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.cashflow.EPMLCashFlowHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetFieldTypeEnum;
import kd.epm.epdm.common.service.EPDMDBService;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.sdk.epm.epml.balance.bean.BExportAccNameParam;
import kd.sdk.epm.epml.balance.bean.BRowSetAccNameParam;
import kd.sdk.epm.epml.balance.extplugin.AfterVoucherListExportQueryExtPluginDefImpl;
import kd.sdk.epm.epml.balance.extplugin.IAfterVoucherListExportQueryExtPlugin;

import org.apache.poi.xssf.streaming.SXSSFCell;

public class EPMDBalanceServiceHelper {

    protected static final Log log = LogFactory.getLog(EPMDBalanceServiceHelper.class);

    public static final String ACCOUNT_FILTER = "accountbasefilter";

    public static final String ENTITY_FILTER = "entitybasefilter";

    public static final String PERIOD_FILTER_START = "periodbasefilterstart";

    public static final String PERIOD_EFILTER_END = "periodbasefilterend";

    public static final String PERIOD_EFILTER_SCHEME = "periodbasefilterscheme";

    public static final String CURRENCY_FILTER = "currency";

    private static final String YYYY_MM = "yyyyMM";

    private static final String BASE_FILTER_FLAG = "basefilter";

    /**
     * Set once in the static block from the epdm_balance entity's route key; if that metadata
     * lookup throws, class initialisation fails and no method here can be used.
     */
    private static final DBRoute dbRoute;
    static {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epdm_balance");
        dbRoute = new DBRoute(dataEntityType.getDBRouteKey());
    }

    /**
     * Reference fields that convertRefField leaves out of the generic reference conversion; the
     * account column keeps its raw number.
     */
    public static final Set<String> REF_IGNORE_LIST = Sets.newHashSet("account");

    @Deprecated
    public static void fillCurrencyId() {
        // Runs asynchronously on the common pool. It reads balance rows whose currency id is 0,
        // resolves their currency numbers to ids in batches, and writes the ids back.
        // currencyNumberIdMap is never cleared, so numbers resolved in one batch are reused
        // directly by later rows.
        EpbsThreadPools.commonExecute(() -> {
            String querySql = "SELECT fcurrency, fid FROM t_epm_balance WHERE fcurrencyid=?";
            Set<String> currencyNumbers = new HashSet<>(16);
            Map<String, Long> currencyNumberIdMap = new HashMap<>(16);
            List<Runnable> currencyActions = new LinkedList<>();
            List<Object[]> updateParam = new LinkedList<>();
            // Binds 0 as a BIGINT, so only rows with fcurrencyid=0 are picked up.
            SqlParameter[] params = {new SqlParameter(":fcurrencyid", Types.BIGINT, 0)};
            DB.query(dbRoute, querySql, params, (ResultSet rs) -> {
                while (rs.next()) {
                    Object id = rs.getObject("fid");
                    String currency = rs.getString("fcurrency");
                    // Each update row is {currencyId, fid}, matching the two placeholders of the
                    // UPDATE in doUpdate.
                    Object param[] = {null, id};
                    updateParam.add(param);
                    Long currencyId = currencyNumberIdMap.get(currency);
                    if (currencyId == null) {
                        // For a number not yet in the map, slot 0 stays null until this action
                        // runs after the batch lookup; if the map still lacks the number then, -1
                        // is stored instead.
                        currencyActions.add(() -> param[0] = currencyNumberIdMap.getOrDefault(currency, -1L));
                        currencyNumbers.add(currency);
                    } else {
                        param[0] = currencyId;
                    }
                    // Flushes inside the result-set loop as soon as more than 1000 rows are
                    // pending, so the first flush happens on the 1001st row.
                    doUpdate(updateParam.size() > 1000, updateParam, currencyNumbers, currencyNumberIdMap, currencyActions);
                }
                return null;
            });
            // Writes whatever is left after the last full batch; it does nothing when no rows
            // remain.
            doUpdate(!updateParam.isEmpty(), updateParam, currencyNumbers, currencyNumberIdMap, currencyActions);
        });
    }

    /**
     * Order matters: the lookup and its queued actions must run before executeBatch so every
     * pending param has its id filled. Afterwards the batch lists are cleared, while the
     * number-to-id map is kept as a cache.
     */
    private static void doUpdate(boolean isUpdate, List<Object[]> updateParam, Set<String> currencyNumbers,
            Map<String, Long> currencyNumberIdMap, List<Runnable> currencyActions) {
        if (isUpdate) {
            EPMDVoucherHelper.queryCurrencyAccNumberIdMapThenDoAction(currencyNumberIdMap, currencyNumbers, currencyActions);
            String updateSql = "UPDATE t_epm_balance SET fcurrencyid=? WHERE fid=?";
            DB.executeBatch(dbRoute, updateSql, updateParam);
            updateParam.clear();
            currencyNumbers.clear();
            currencyActions.clear();
        }
    }

    public static void addUserPresetToCol(List<IListColumn> listColumns) {
        DataModelPresetHelper.addUserPresetToCol(listColumns, DataModelPresetEnum.T_EPM_BALANCE, 3,
                EPMDBalanceServiceHelper::dealDataModelPreset);
    }

    /**
     * Marks every Title-type preset field as both column-filterable and column-sortable; passed to
     * addUserPresetToCol as the callback for user preset fields.
     */
    public static void dealDataModelPreset(Multimap<String, EPDMDataModelPreset> userSettingFields) {
        Collection<EPDMDataModelPreset> titleField = userSettingFields.get(DataModelPresetFieldTypeEnum.Title.name());
        titleField.stream().forEach(e -> e.setColumnFilter(true));
        titleField.stream().forEach(e -> e.setColumnOrder(true));
    }

    /**
     * Visits every node of each filter tree with the single-filter overload below, so the
     * placeholder columns are converted first, and only then passes the whole array to the
     * reference-filter handling.
     */
    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        for (QFilter e : filters) {
            QFBuilder.iterator(e, EPMDBalanceServiceHelper::dealCommonBaseDataFilter);
        }
        EPMLCashFlowHelper.dealListFilterByRef(filters, DataModelPresetEnum.T_EPM_BALANCE);
    }

    /**
     * Converts a filter only when getBaseDataFilterEntityName returns a non-empty entity name. For
     * a currency filter, the callback also switches the property to currencystr; for example,
     * currency = X is resolved against bd_currency and then filters the currencystr field.
     */
    public static void dealCommonBaseDataFilter(QFilter filter) {
        String property = filter.getProperty();
        String filterCP = filter.getCP();

        String entityName = getBaseDataFilterEntityName(property, filter);
        if (StringUtils.isNotEmpty(entityName)) {
            EPMLCashFlowHelper.convertEntityFilter(entityName, filter, property, filterCP, BASE_FILTER_FLAG, v -> {
                if (property.startsWith(CURRENCY_FILTER)) {
                    // 币种改为按编码字符串字段过滤
                    filter.__setProperty("currencystr");
                }
            });
        }
    }

    /**
     * Maps a filter property prefix to the base-data entity it refers to. Account, entity and
     * period look up the entity configured for the matching preset column and pass a default
     * entity along. An empty result means the filter is not a base-data filter. This method can
     * also rewrite the filter's operator or property as a side effect.
     */
    public static String getBaseDataFilterEntityName(String property, QFilter filter) {
        String entityName = "";
        if (property.startsWith(ACCOUNT_FILTER)) {
            entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_BALANCE, "faccount", "bd_accountview");
        } else if (property.startsWith(ENTITY_FILTER)) {
            entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_BALANCE, "fentity", "bos_org");
        } else if (property.startsWith(PERIOD_FILTER_START)) {
            // The start and end period filters have their operator rewritten here to >= and <=,
            // which makes a period range; for example, periodbasefilterstart = P becomes period >=
            // P.
            filter.__setCP(">=");
            entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_BALANCE, "fperiod", "bd_period");
        } else if (property.startsWith(PERIOD_EFILTER_END)) {
            filter.__setCP("<=");
            entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_BALANCE, "fperiod", "bd_period");
        } else if (property.startsWith(PERIOD_EFILTER_SCHEME)) {
            entityName = DataModelPresetHelper.getColumnEntityType(DataModelPresetEnum.T_EPM_BALANCE, "fperiod", "bd_period");
        } else if (property.startsWith(CURRENCY_FILTER) && !property.equals("currencystr")) {
            entityName = "bd_currency";
            // Null checks and empty values have nothing to resolve against base data, so they go
            // straight to the string field and the empty entity name makes the caller skip
            // conversion.
            if ("is null".equalsIgnoreCase(filter.getCP()) || "is not null".equalsIgnoreCase(filter.getCP()) || filter.getValue() instanceof QEmptyValue) {
                entityName = "";
                filter.__setProperty("currencystr");
            }
        }
        return entityName;
    }

    /**
     * Fills account names and currency objects into the page data.
     *
     * @param pageData    the page data
     * @param accountName the account name
     */
    public static void addAccountNameToDy(DynamicObjectCollection pageData, String accountName) {
        // Does nothing unless the row type has both the account column and the target name column.
        // The currency setter is always queued, even for an empty currencystr, while the base
        // currency setter is queued only when basecurrencystr is non-empty.
        DynamicObjectType dynamicObjectType = pageData.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        String accountPN = "account";
        if (properties.containsKey(accountPN) && properties.containsKey(accountName)) {
            Map<String, String> accountNumberNameMap = new HashMap<>(pageData.size());
            List<String> accList = new LinkedList<>();
            List<Runnable> setAccNameFunc = new ArrayList<>(pageData.size());
            Set<String> currencySet = new HashSet<>(pageData.size());
            List<Runnable> setCurrencyFunc = new ArrayList<>(pageData.size());
            Map<String, DynamicObject> numberDynamicMap = new HashMap<>(16);
            for (DynamicObject pageDatum : pageData) {
                String account = pageDatum.getString(accountPN);
                accList.add(account);
                // Each closure captures its own row and key, so the values are assigned only once
                // the lookup helper has filled accountNumberNameMap.
                setAccNameFunc.add(() -> pageDatum.set(accountName, accountNumberNameMap.get(account)));

                String curNumberStr = pageDatum.getString("currencystr");
                currencySet.add(curNumberStr);
                setCurrencyFunc.add(() -> pageDatum.set("currency", numberDynamicMap.get(curNumberStr)));

                String baseCurNumberStr = pageDatum.getString("basecurrencystr");
                if (StringUtils.isNotEmpty(baseCurNumberStr)) {
                    currencySet.add(baseCurNumberStr);
                    setCurrencyFunc.add(() -> pageDatum.set("basecurrency", numberDynamicMap.get(baseCurNumberStr)));
                }
            }

            // The account-name lookup and the currency lookup use separate maps and setter lists,
            // so neither depends on the other.
            DataModelPresetHelper.queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_BALANCE,
                    accountNumberNameMap, accList, setAccNameFunc);
            DataModelPresetHelper.queryCurrencyAccNumberIdMapThenDoAction2(numberDynamicMap, currencySet, setCurrencyFunc);
        }
    }

    public static void convertRefField(DynamicObjectCollection pageData) {
        EPMLCashFlowHelper.convertRefField(pageData, DataModelPresetEnum.T_EPM_BALANCE, REF_IGNORE_LIST);
    }

    public static void setFilterColumnEntityType() {
        setFilterColumnEntityType("epdm_balance");
    }

    /**
     * Registers the base-data entity behind each placeholder filter column of the given form; the
     * three period filters all use fperiod with bd_period.
     */
    public static void setFilterColumnEntityType(String baseFormId) {
        setEntityType(baseFormId, ENTITY_FILTER, "fentity", "bos_org");
        setEntityType(baseFormId, ACCOUNT_FILTER, "faccount", "bd_accountview");
        setEntityType(baseFormId, PERIOD_FILTER_START, "fperiod", "bd_period");
        setEntityType(baseFormId, PERIOD_EFILTER_END, "fperiod", "bd_period");
        setEntityType(baseFormId, PERIOD_EFILTER_SCHEME, "fperiod", "bd_period");
    }

    public static void setEntityType(String baseFormId, String filterName, String fieldName, String defaultEntity) {
        EPMLCashFlowHelper.setEntityType(baseFormId, filterName, fieldName, defaultEntity, DataModelPresetEnum.T_EPM_BALANCE);
    }

    public static void initCommonFilterColumnsDefaultValue(List<FilterColumn> commonFilterColumns) {
        EPMLCashFlowHelper.initCommonFilterColumnsDefaultValue(commonFilterColumns, DataModelPresetEnum.T_EPM_BALANCE);
    }

    /**
     * Builds the export service and registers a per-cell action for the accountname column. Row
     * and cell data then flow through the user filter rewrite, the permission filter and the query
     * callback before export writes the file.
     */
    public static void export(BillList billList, Consumer<QFilter[]> dealQFilter, boolean list,
            DynamicObjectType objectType, IFormView groupFormView) {
        ExportBillListService service = new ExportBillListService(billList, ResManager.loadKDString("余额表导出", "EPMDBalanceServiceHelper_1", "epm-epml-business", new Object[0]));
        service.setList(list, objectType, EPMDBalanceServiceHelper::convertRefField);
        service.setGroupFormView(groupFormView);
        List<String> accNumbers = new LinkedList<>();
        List<Runnable> setAccName = new LinkedList<>();
        Map<String, String> accNumberNameMap = new HashMap<>(16);
        Table<String, String, String> accEntityTable = HashBasedTable.create();
        service.addUserActions("accountname", (Object row, SXSSFCell cell) -> {
            String accNumber = ExportBillListService.getRowStringValue(row, "account");
            // Before the batch lookup runs, repeated rows with the same number are all queued, so
            // accNumbers can contain duplicates; after the lookup, cached numbers are written at
            // once.
            if (!accNumberNameMap.containsKey(accNumber)) {
                // 延迟设置accName，先放入待填充列表
                accNumbers.add(accNumber);
                // putIfAbsent returns the name the lookup stored, or, if the number was not
                // resolved, inserts null and returns null. That cell is left blank, and later rows
                // with the same number take the cached branch and also get null.
                setAccName.add(() -> cell.setCellValue(accNumberNameMap.putIfAbsent(accNumber, null)));
            } else {
                cell.setCellValue(accNumberNameMap.get(accNumber));
            }

            // The entity number is read only to be passed to the extension hook, which can record
            // account/entity pairs in accEntityTable.
            String entity = ExportBillListService.getRowStringValue(row, "entity");

            // 可二开设置行数据
            extCustomizeRowSetAccName(row, cell, accNumber, entity, setAccName, accNumberNameMap, accEntityTable);

        });

        List<QFilter> filters = service.getFilters();
        // toArray copies references to the same QFilter objects, so in-place rewrites by the
        // consumer, such as dealCommonBaseDataFilter's property changes, change the service's own
        // filters.
        dealQFilter.accept(filters.toArray(new QFilter[0]));
        // The permission filter is added after the user filter rewrite, so it is not passed
        // through dealQFilter.
        BillListServicePermHelper.setPermQfilter(service, DataModelPresetEnum.T_EPM_BALANCE);
        // In the query callback, plugins first get to resolve names from accEntityTable, then the
        // batch lookup fills the map and runs the pending setters. The lists are then cleared so
        // pending work is not repeated if the callback runs again, while the name map stays as a
        // cache.
        service.queryData(() -> {
            extResolveAccName(accEntityTable); // 可二开填充名称
            DataModelPresetHelper.queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_BALANCE,
                    accNumberNameMap, accNumbers, setAccName);
            setAccName.clear();
            accNumbers.clear();
        });
        service.export();
    }

    /**
     * Throws on any instantiation, including through reflection, so the class is used only through
     * its static members.
     */
    private EPMDBalanceServiceHelper() {
        String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "EPMDBalanceServiceHelper_2", "epm-epml-business", new Object[0]), getClass().getName());
        throw new IllegalStateException(msg);
    }

    /**
     * When no balance row matches, an empty code is passed to getByCode.
     */
    public static EPMDBalanceConstant.SourceType getBalaceSourceType(Object id) {
        DynamicObject dyn = getBalanceById(id, "sourcetype");
        String sourcetype = (null != dyn) ? dyn.getString("sourcetype") : "";
        return EPMDBalanceConstant.SourceType.getByCode(sourcetype);
    }

    /**
     * Returns the first row of the query, or null when nothing matches the id.
     */
    public static DynamicObject getBalanceById(Object id, String selectFields) {
        DynamicObjectCollection dyns = EPDMDBService.getBalance().query("epdm_balance",
                selectFields, new QFilter("id", "=", id).toArray());

        return CollectionUtils.isNotEmpty(dyns) ? dyns.get(0) : null;
    }

    public static boolean isEpmlBalanceListGroup() {
        // Reads the global parameter that switches the balance list to grouped display.
        return ParamSettingServiceHelper.getBoolean(0L, "EpmlBalanceListGroup");
    }

    // 启用全局方案
    public static boolean isEpmlListShowSchemeF7() {
        return ParamSettingServiceHelper.getBoolean(0L, "EpmlListShowSchemeF7");
    }

    /**
     * Applies scheme F7 selection to the entity and period-scheme filter columns, using the
     * balance reference presets keyed by dimension.
     */
    public static void setFilterSchemeF7(List<FilterColumn> filterColumns) {
        Map<String, EPDMDataModelPreset> dimToPreset = EPMLCashFlowHelper.getDataModelRefPresetMap(DataModelPresetEnum.T_EPM_BALANCE);
        EPMLCashFlowHelper.setFilterSchemeF7(filterColumns, dimToPreset, "entity", ENTITY_FILTER, "fentity");
        EPMLCashFlowHelper.setFilterSchemeF7(filterColumns, dimToPreset, "period", PERIOD_EFILTER_SCHEME, "fperiod");
    }

    /**
     * Packs the row state into a parameter object. An extension plugin can use it to write the
     * cell, queue more setters, pre-fill names, or record entries in accEntityTable. Any exception
     * is logged and swallowed, so a failing plugin does not stop the export.
     */
    public static void extCustomizeRowSetAccName(Object row, SXSSFCell cell, String accNumber, String entity, List<Runnable> setAccName, Map<String, String> accNumberNameMap, Table<String, String, String> accEntityTable) {
        BRowSetAccNameParam rowParam = new BRowSetAccNameParam();
        rowParam.setRow(row);
        rowParam.setCell(cell);
        rowParam.setAccNumber(accNumber);
        rowParam.setEntity(entity);
        rowParam.setSetAccName(setAccName);
        rowParam.setAccNumberNameMap(accNumberNameMap);
        rowParam.setAccEntityTable(accEntityTable);
        try {
            // 可二开设置行数据
            PluginProxy.create(new AfterVoucherListExportQueryExtPluginDefImpl(), IAfterVoucherListExportQueryExtPlugin.class,
                            "EPM_EPML_AFTER_VOUCHER_LIST_EXPORT_QUERY", null)
                    .callAfter(plugin -> {
                        plugin.customizeRowSetAccName(rowParam);
                        return null;
                    });
        } catch (Exception ex) {
            log.error("customizeRowSetAccName error", ex);
        }

    }

    /**
     * Gives plugins the accEntityTable built up by the per-row hook so they can resolve names
     * before the standard lookup runs. Exceptions are logged and ignored, just as in the row hook.
     */
    public static void extResolveAccName(Table<String, String, String> accEntityTable) {
        BExportAccNameParam param = new BExportAccNameParam();
        param.setAccEntityTable(accEntityTable);
        try {
            PluginProxy.create(new AfterVoucherListExportQueryExtPluginDefImpl(), IAfterVoucherListExportQueryExtPlugin.class,
                            "EPM_EPML_AFTER_VOUCHER_LIST_EXPORT_QUERY", null)
                    .callAfter(plugin -> {
                        plugin.resolveAccName(param);
                        return null;
                    });
        } catch (Exception ex) {
            log.error("resolveAccName error", ex);
        }

    }
}
