/*
 * Static helpers for ETL collection tasks stored as epdm_etl_task records. They classify a task by
 * its source and target type, build and redeploy the intermediate table that multi-dimensional,
 * member-mapped and entries targets write through (data model, DDL and form metadata), deploy task
 * sources by binding a WebAPI and generating a query script, and drive the task form by syncing
 * dimension fields, toggling visibility and handling dialog callbacks. Many methods accept either
 * an open form's IDataModel or a loaded DynamicObject and read the same field keys from both.
 * Intermediate-table deployment runs through deployMultiDsTarget, which calls genDataModelAndDdl
 * before saving mappings, the aggregate model, the form metadata and the task itself. Several
 * lookups are memoized in ThreadCache, so later calls in the same thread reuse the first result,
 * including the counter used to shorten long field names.
 */
package kd.epm.epdm.business.etl.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.business.rules.enums.ScopeMemberTypeEnum;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epdm.business.api.AppOpenApiHelper;
import kd.epm.epdm.business.check.factory.CheckCommonFactory;
import kd.epm.epdm.business.datamodel.helper.DataModelExcuteDDLHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelSyncStructHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.di.bo.DIResult;
import kd.epm.epdm.business.di.enums.BizObjectEnum;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.enums.ISImpModeEnum;
import kd.epm.epdm.business.di.enums.IntegrateProductEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.service.DIDataQueryFactory;
import kd.epm.epdm.business.di.service.DISaveConfigService;
import kd.epm.epdm.business.di.service.IDIDataQueryService;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.bo.EtlParamRefBO;
import kd.epm.epdm.business.etl.service.AbstractDISchemeBoService;
import kd.epm.epdm.business.etl.service.DISchemeBoServiceFactory;
import kd.epm.epdm.business.etl.service.EntityConvertToScriptService;
import kd.epm.epdm.business.etl.service.GenBizObjectScriptService;
import kd.epm.epdm.business.etl.service.GenWebapiScriptService;
import kd.epm.epdm.business.etl.vo.ResultFilterRange;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.etl.vo.TableDataClearRange;
import kd.epm.epdm.business.fieldrange.DimF7Param;
import kd.epm.epdm.business.fieldrange.Dimension;
import kd.epm.epdm.business.fieldrange.FieldRange;
import kd.epm.epdm.business.fieldrange.FieldRangeFormParam;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.fieldrange.MemberRange;
import kd.epm.epdm.business.fieldrange.Range;
import kd.epm.epdm.business.trace.TraceDataHelper;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.enums.ETLTargetTypeEnum;
import kd.epm.epdm.common.enums.OperationTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.common.util.MetadataUtil;
import org.apache.commons.beanutils.ConvertUtils;

/**
 * etl任务 的帮助
 *
 * UI and deployment helpers for ETL tasks. They fill the source or target field entries from
 * dimension data and deploy the task's source according to its app and source type.
 *
 * This covers the raw cast of the details list passed to addMidTableIndex.
 */
@SuppressWarnings("unchecked")
public class EPDMETLTaskHelper {

    /**
     * Key names of the per-parameter maps built by getParamConfigById; collectionPageBack hands
     * lists of such maps to RunningConfig.listToParams when it starts a task.
     */
    public static final String NUMBER = "number";

    public static final String VALUE = "value";

    public static final String NAME = "name";

    public static final String TYPE = "type";

    public static final String DESC = "desc";

    /**
     * Catalog under which the intermediate-table models and the grouping_aggr model are created
     * and looked up, so genGroupingAggrModel and qryDefaultAggrModel agree on where to search.
     */
    public static final Long ETL_CATEGORY_ID = EPDMConstant.ETL_CATALOG_ID;

    /**
     * Codes of the batch-number and collect-task system columns; addCommonFields appends the
     * collect-task column to intermediate tables under the same code.
     */
    public static final Set<String> tarIgnoreFields = new HashSet<>(Arrays.asList(
            ErTableColEnum.BATCHNO.getCode(),
            ErTableColEnum.COLLECTTASK.getCode()
    ));

    protected static final Log log = LogFactory.getLog(EPDMETLTaskHelper.class);

    /**
     * Display templates for flexible-field rule members, keyed by the member's number;
     * getMemberStr wraps the member's range in the template, so number "2" with range "ab" shows
     * as LIKE("ab"). Keys "0" and "1" both give IN, and any number not listed falls back to "%s",
     * which shows the range unchanged.
     */
    private static final Map<String, String> OPER_MAP = MapInitHelper.ofMap("0", "IN(\"%s\")", "1", "IN(\"%s\")", "2",
            "LIKE(\"%s\")", "3", "MORETHAN(\"%s\")", "4", "LESSTHAN(\"%s\")");

    /**
     * Entry key of the rows read by createFromDoc that holds the flexible-field rule as JSON.
     */
    private static final String ColFieldStr = "fieldstr";

    /**
     * Pattern "name[parts]" used by convertRuleScopeDimToShowValue, for example
     * "Entity[Org1,Org2]".
     */
    private static final String FORMATE_STR = "%s[%s]";

    /**
     * Thin delegate so ETL code can fetch task parameter rows without depending on DataModelHelper
     * directly.
     */
    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds) {
        return DataModelHelper.getParamsByTaskIds(taskIds);
    }

    /**
     * Returns one map per parameter entry of the task, in query order, each holding number, value,
     * name, type and desc as strings. changeValueFunc runs on every map before it is added, which
     * lets a caller overwrite the stored value; it is called for each row, so it must be non-null
     * whenever the task has parameters. A task with no parameter rows gives an empty list.
     */
    public static List<Map<String, Object>> getParamConfigById(long id, Consumer<Map<String, Object>> changeValueFunc) {
        List<Map<String, Object>> list = new LinkedList<>();
        // Selecting the params.* entry fields makes the query return one row per parameter entry,
        // and the is-not-null filter on the number drops the single row a task without parameters
        // would otherwise yield.
        String number = "params.param_number", name = "params.param_name", type = "params.param_type", desc = "params.param_desc", value = "params.param_value";
        String selectFields = String.join(",", number, name, type, desc, value);
        QFilter idFiter = new QFilter("id", "=", id);
        QFilter paramNumberFilter = new QFilter(number, "is not null", null);
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_etl_task", selectFields, new QFilter[]{idFiter, paramNumberFilter});
        for (DynamicObject dynamicObject : query) {
            Map<String, Object> fieldMap = new HashMap<>(16);
            fieldMap.put(EPDMETLTaskHelper.NUMBER, dynamicObject.getString(number));
            fieldMap.put(EPDMETLTaskHelper.VALUE, dynamicObject.getString(value));
            fieldMap.put(EPDMETLTaskHelper.NAME, dynamicObject.getString(name));
            fieldMap.put(EPDMETLTaskHelper.TYPE, dynamicObject.getString(type));
            fieldMap.put(EPDMETLTaskHelper.DESC, dynamicObject.getString(desc));
            changeValueFunc.accept(fieldMap);
            list.add(fieldMap);
        }
        return list;
    }

    /**
     * 非实例化类
     */
    private EPDMETLTaskHelper() {
        // Throws unconditionally, so even reflective instantiation fails; every member of the
        // class is static.
        String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。",
                "EPDMETLTaskHelper_1", "epm-epml-business", new Object[0]), getClass().getName());
        throw new IllegalStateException(msg);
    }

    /**
     * Back-fills the value-conversion id of mapping rows that still carry only the rule text: each
     * row with a non-empty vc_rule and no vc_rule_hidden reference is matched through getVcId on
     * (rule, source column, target column). Rows without a matching epdm_etl_vc_form record are
     * skipped, and matches are written by one batch SQL update on the task entity's route.
     */
    public static void upgradeVcId(Long etlTaskId) {
        DynamicObject etltask = BusinessDataServiceHelper.loadSingle(etlTaskId, "epdm_etl_task",
                "id,mapping_entries,mapping_entries.src_column,mapping_entries.tar_column,mapping_entries.vc_rule,mapping_entries.vc_rule_hidden");
        DynamicObjectCollection mappingEntries = etltask.getDynamicObjectCollection("mapping_entries");
        // Keyed by the mapping entry's primary key, which becomes the fentryid of the update.
        Map<Long, Tuple<String, String, String>> upgrade = new HashMap<>(mappingEntries.size());
        if (mappingEntries != null) {
            for (DynamicObject obj : mappingEntries) {
                String vc_rule = obj.getString("vc_rule");
                Object vc_rule_hidden = obj.get("vc_rule_hidden");
                String src_column = obj.getString("src_column");
                String tar_column = obj.getString("tar_column");
                // Only rows whose rule is filled in but whose hidden reference is still empty need
                // upgrading; rows already linked are left alone.
                if (StringUtils.isNotEmpty(vc_rule) && null == vc_rule_hidden) {
                    upgrade.put((Long) obj.getPkValue(), Tuple.create(vc_rule, src_column, tar_column));
                }
            }
        }
        if (MapUtils.isEmpty(upgrade)) {
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(16);
        for (Map.Entry<Long, Tuple<String, String, String>> entry : upgrade.entrySet()) {
            // p1, p2 and p3 are the rule text (used as the vc number), source column and target
            // column, matching getVcUniqueFilter's order.
            Long vcid = getVcId(entry.getValue().p1, entry.getValue().p2, entry.getValue().p3);
            if (IDUtils.isNull(vcid)) {
                continue;
            }
            paramsList.add(new Object[]{
                    vcid, entry.getKey()
            });
        }
        if (CollectionUtils.isEmpty(paramsList)) {
            return;
        }
        // A direct SQL update changes only the fvcid column of the mapping table and bypasses the
        // entity save.
        String sql = "update t_epdm_etl_mapping set fvcid=? where fentryid=?";
        try {
            DB.executeBatch(MetadataUtil.getDBRouteByMeta("epdm_etl_task"), sql, paramsList);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("历史数据vcid升级异常，请联系管理员。",
                    "EPDMETLTaskHelper_2", "epm-epml-business", new Object[0]));
        }
    }

    /**
     * Identifies a value-conversion record by its number together with source and target field,
     * the three values upgradeVcId reads from a mapping row.
     */
    public static QFilter getVcUniqueFilter(String number, String srcField, String tarField) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and("src_field", "=", srcField);
        filter.and("tar_field", "=", tarField);
        return filter;
    }

    /**
     * Returns the id of the first matching value-conversion record, or null when none matches,
     * which upgradeVcId treats as "skip this row".
     */
    public static Long getVcId(String number, String srcField, String tarField) {
        QFilter filter = getVcUniqueFilter(number, srcField, tarField);
        DynamicObject vc = QueryServiceHelper.queryOne("epdm_etl_vc_form", "id", filter.toArray());
        return null != vc ? vc.getLong("id") : null;
    }

    /**
     * Starts a collection run from a parameter page's return data: a map holding the task "id"
     * plus values keyed by parameter number. It checks that the task exists and is Deployed,
     * builds a RunningConfig whose parameters are the stored ones overridden by the returned
     * values, and submits it. Every outcome is shown on the view and returned as a message so
     * callers can log it; null return data gives null without any notification.
     */
    public static MultiLangEnumBridge collectionPageBack(
            IFormView formView, Object returnData, Consumer<Object> succConsumer) {
        if (null == returnData) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) returnData;
        // Removing "id" mutates the caller's map so that only parameter values remain for
        // changeCollectionPageBackValue to match; the stored id must be a Long for the cast to
        // succeed.
        Long id = (Long) map.remove("id");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "epdm_etl_task", "number,status", new QFilter[]{new QFilter("id", "=", id)});
        if (null == dynamicObject) {
            MultiLangEnumBridge msg = new MultiLangEnumBridge("采集任务不存在（%s）。",
                    "EPDMETLTaskHelper_3", "epm-epml-business", new Object[]{id});
            formView.showErrorNotification(msg.loadKDString());
            return msg;
        }
        String number = dynamicObject.getString("number");
        ETLStatusEnum statusEnum = ETLStatusEnum.getByNumber(dynamicObject.getString("status"));
        // Any status other than Deployed is rejected; when the status code is unknown the message
        // shows an empty status name.
        if (statusEnum != ETLStatusEnum.Deployed) {
            MultiLangEnumBridge msg = new MultiLangEnumBridge("编码：%1$s，采集任务状态为%2$s，请先部署。",
                    "EPDMETLTaskHelper_4", "epm-epml-business", new Object[]{
                    number, null != statusEnum ? statusEnum.getName() : ""});
            formView.showErrorNotification(msg.loadKDString());
            return msg;
        }
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(id);
        // Each stored parameter map is patched with the page's value for the same parameter number
        // before conversion to run parameters.
        List<Map<String, Object>> list =
                getParamConfigById(id, fieldMap -> changeCollectionPageBackValue(map, fieldMap));
        conf.setParams(conf.listToParams(list));
        // 调用采集任务
        EtlRunningConfigService configService = new EtlRunningConfigService();
        RunningStatus runningStatus = configService.setRunningParams(conf);
        MultiLangEnumBridge msg;
        // Only code 200 counts as started; any other code shows the failure text followed by the
        // service's own message.
        if (200 == runningStatus.getCode()) {
            msg = new MultiLangEnumBridge("编码：%s，采集任务启动成功。",
                    "EPDMETLTaskHelper_5", "epm-epml-business", new Object[]{number});
            formView.showSuccessNotification(msg.loadKDString());
            if (null != succConsumer) {
                // The consumer receives null; it only signals that the run was started.
                succConsumer.accept(null);
            }
        } else {
            msg = new MultiLangEnumBridge("编码：%s，采集任务启动失败。",
                    "EPDMETLTaskHelper_6", "epm-epml-business", new Object[]{number});
            formView.showErrorNotification(msg.loadKDString() + runningStatus.getMessage());
        }
        return msg;
    }

    /**
     * Puts the value returned from the page for this parameter's number into fieldMap, replacing
     * the stored value. A collection is joined with "," like other multi-value parameters.
     * Parameters with no returned value keep their stored value.
     */
    private static void changeCollectionPageBackValue(Map<?, ?> returnData, Map<String, Object> fieldMap) {
        Object number = fieldMap.get(NUMBER);
        if (!returnData.containsKey(number)) {
            return;
        }
        Object value = returnData.get(number);
        // A multi-select value such as the list [A01, B02] is stored as the string "A01,B02".
        if (value instanceof Collection) {
            StringJoiner values = new StringJoiner(",");
            for (Object item : (Collection<?>) value) {
                values.add(String.valueOf(item));
            }
            value = values.toString();
        }
        // A null returned value stays null instead of becoming the text "null".
        fieldMap.put(VALUE, null != value ? value.toString() : null);
    }

    /**
     * Handles the close callback of the collection page for one or several tasks and writes a
     * COLLECT_ETL operation log entry per task with the message collectionPageBack returned. With
     * "multiids" present, its value maps each task id to that task's own return map, and each map
     * must contain the "id" key that collectionPageBack removes.
     */
    public static void etlCollectionPageBack(IFormView formView, Object returnData, String formId) {
        if (null == returnData) {
            return;
        }
        Map<?, ?> map = (Map<?, ?>) returnData;
        boolean isMulti = map.containsKey("multiids");
        if (isMulti) {
            // Unchecked cast: the page is expected to put a Map<Long, Map<String,Object>> under
            // "multiids".
            Map<Long, Map<String, Object>> muitlTask = (Map<Long, Map<String, Object>>) map.get("multiids");
            for (Map.Entry<Long, Map<String, Object>> entry : muitlTask.entrySet()) {
                MultiLangEnumBridge resultMsg = collectionPageBack(formView, entry.getValue(), null);
                OperationLogUtil.writeLog(formView.getFormShowParameter().getAppId(), formId, OperationTypeEnum.COLLECT_ETL, resultMsg);
            }
        } else {
            MultiLangEnumBridge resultMsg = collectionPageBack(formView, map, null);
            OperationLogUtil.writeLog(formView.getFormShowParameter().getAppId(), formId, OperationTypeEnum.COLLECT_ETL, resultMsg);
        }
    }

    /**
     * Loads the database link of type "self" registered for source app "epm"; callers that pass
     * the result to isSelf need it to be non-null.
     */
    public static DynamicObject getSelfDbLink() {
        QFilter filter = new QFilter("database_type", "=", "self");
        filter.and(new QFilter("source_app", "=", "epm"));
        return BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter[]{filter});
    }

    /**
     * Resolves the link on which intermediate tables are created: the epm link of type KDB
     * numbered etl_kdb when it exists, otherwise the epm "self" link. The result is cached in the
     * thread under a fixed key, so every caller in the same thread gets the same object.
     */
    public static DynamicObject getMidTableDbLink() {
        final String entityName = "isc_database_link";
        // 优先使用KDB连接，不存在时使用自身库连接
        return (DynamicObject) ThreadCache.get("EPDMETLTaskHelper_" + entityName, () -> {
            QFilter filter = new QFilter("source_app", "=", "epm");
            QFilter kdbFilter = new QFilter("database_type", "=", "KDB").and("number", "=", "etl_kdb");
            // The existence check decides which filter to load with; only when no KDB link matches
            // does the self link get loaded.
            boolean kdbExist = QueryServiceHelper.exists(entityName, new QFilter[]{filter, kdbFilter});
            if (kdbExist) {
                return BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{filter, kdbFilter});
            }
            QFilter selfFilter = new QFilter("database_type", "=", "self");
            return BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{filter, selfFilter});
        });
    }

    /**
     * Opens the epdm_etl_data_view preview for the current wizard step: steps 0 and 1 preview the
     * source model through its link with the form's order and filter entries, step 2 previews the
     * target model without them. Multi-dimensional sources or targets and entity sources only get
     * a tip. The dialog receives the selected columns, headers, order, where, link id and data
     * model id, and returns under callback key "viewdata".
     */
    public static void viewData(AbstractFormPlugin formPlugin, IFormView view, IDataModel model) {
        //源表、目标表数据预览
        DynamicObject modelObject = null;
        DynamicObject linkObject = null;
        DynamicObjectCollection fieldEntity = null;
        String fieldKey = null;
        String labelKey = null;
        String orderBy = "";
        String where = "";

        Map<String, Object> param = new HashMap<>(16);
        // optstep must hold a non-null Integer for this cast; steps other than 0, 1 and 2 leave
        // the model and link unset, which ends in the "select a data model" error below.
        int step = (int) model.getValue("optstep");
        switch (step) {
            case 0:
            case 1: {
                if (isMultiDsSrc(model)) {
                    view.showTipNotification(ResManager.loadKDString("多维数据源暂不支持数据预览。",
                            "EPDMETLTaskHelper_7", "epm-epml-business", new Object[0]));
                    return;
                }

                //实体类型数据源
                if (isNewEntitySrc(model)) {
                    view.showTipNotification(ResManager.loadKDString("实体类型不支持数据预览。",
                            "EPDMETLTaskHelper_40", "epm-epml-business", new Object[0]));
                    return;
                }

                modelObject = (DynamicObject) model.getValue("datamodesrc");
                linkObject = (DynamicObject) model.getValue("linksrc");
                fieldEntity = model.getEntryEntity("result_fields");
                fieldKey = "field_name";
                labelKey = "field_label";
                // Order and where are only built for the source step; the target step sends empty
                // strings.
                orderBy = getOrder(model);
                where = getWhere(model);
                break;
            }
            case 2: {
                if (isMultiDsTarget(model)) {
                    view.showTipNotification(ResManager.loadKDString("多维数据源暂不支持数据预览。",
                            "EPDMETLTaskHelper_7", "epm-epml-business", new Object[0]));
                    return;
                }

                modelObject = (DynamicObject) model.getValue("datamodetar");
                linkObject = (DynamicObject) model.getValue("linktar");
                fieldEntity = model.getEntryEntity("tar_fields");
                fieldKey = "field_name_tar";
                labelKey = "field_label_tar";
                break;
            }
            default:
                break;
        }

        // A missing model or an id of zero or below is treated as not selected.
        if (null == modelObject || modelObject.getLong("id") <= 0) {
            MultiLangEnumBridge opDescriotion = new MultiLangEnumBridge("请选择数据模型。",
                    "EtlTaskFormPlugin_10", "epm-epml-formplugin");
            view.showErrorNotification(opDescriotion.toString());
            return;
        }

        if (null == linkObject || linkObject.getLong("id") <= 0) {
            MultiLangEnumBridge opDescriotion = new MultiLangEnumBridge("请选择连接配置。",
                    "EtlTaskFormPlugin_11", "epm-epml-formplugin");
            view.showErrorNotification(opDescriotion.toString());
            return;
        }

        boolean isClickHouse = EPDMConstant.isClickHouse(linkObject);

        if (null != fieldEntity && !fieldEntity.isEmpty()) {
            // The column map is a HashMap keyed by the column expression with a dummy value, so
            // its key order is not kept, while the headers list keeps entry order.
            Map<String, Integer> fieldMap = new HashMap<>();
            LinkedList<String> headers = new LinkedList<>();

            for (DynamicObject dy : fieldEntity) {
                // For ClickHouse links each column is aliased to itself and the header is always
                // the raw column name; "famount" becomes the key "famount AS famount" with header
                // "famount", and the label is ignored.
                if (isClickHouse) {
                    fieldMap.put(dy.getString(fieldKey) + " AS " + dy.getString(fieldKey), 1);
                    headers.add(dy.getString(fieldKey));
                } else {
                    fieldMap.put(dy.getString(fieldKey), 1);
                    // For other links the label is the header, falling back to the column name
                    // when the label is empty.
                    String labelValue = dy.getString(labelKey);
                    if (StringUtils.isEmpty(labelValue)) {
                        headers.add(dy.getString(fieldKey));
                    } else {
                        headers.add(labelValue);
                    }
                }
            }

            param.put("fields", fieldMap);
            param.put("headers", headers);
        } else {
            // With no field entries the preview gets null fields and headers, leaving column
            // selection to the preview form.
            param.put("fields", null);
            param.put("headers", null);
        }

        param.put("order", orderBy);
        param.put("where", where);
        param.put("dblink", linkObject.getLong("id"));
        param.put("datamodel", modelObject.getLong("id"));

        FormOpener.showForm(formPlugin, "epdm_etl_data_view", "", param, "viewdata");
    }

    private static String getOrder(IDataModel model) {

        return EtlDataViewHelper.getOrderFromFilterEntity(model.getEntryEntity("order_by_fields"));
    }

    private static String getWhere(IDataModel model) {

        return EtlDataViewHelper.getWhereFromFilterEntity(model.getEntryEntity("filters"), null);
    }

    /**
     * True for both MULTIDS and BCMEXT targets; isMultiDsTar below matches only MULTIDS, and
     * importmodeVisible uses both tests.
     */
    public static boolean isMultiDsTarget(Object object) {
        return ETLTargetTypeEnum.MULTIDS.getNumber().equals(getTarget(object))
                || ETLTargetTypeEnum.BCMEXT.getNumber().equals(getTarget(object));
    }

    /**
     * Source-side counterpart of isMultiDsTarget, reading sourcetype instead of tartype.
     */
    public static boolean isMultiDsOrExtSrc(Object object) {
        return ETLTargetTypeEnum.MULTIDS.getNumber().equals(getSrc(object))
                || ETLTargetTypeEnum.BCMEXT.getNumber().equals(getSrc(object));
    }

    /**
     * An intermediate table is needed when the target is MULTIDS or BCMEXT, any mapping row uses a
     * member map (or the task aggregates, see hasMemberMap), or the target is ENTRIES;
     * getTargetDataModel and getSysPKField branch on the same three conditions.
     */
    public static boolean isNeedGenMidTable(Object object) {
        return isMultiDsTarget(object) || hasMemberMap(object) || isEntriesTarget(object);
    }

    public static boolean isMultiDsTar(Object object) {
        return ETLTargetTypeEnum.MULTIDS.getNumber().equals(getTarget(object));
    }

    public static boolean isBcmExtTarget(Object object) {
        return ETLTargetTypeEnum.BCMEXT.getNumber().equals(getTarget(object));
    }

    /**
     * Targets written directly to a table model: voucher, balance, cash flow, MD data and other.
     */
    public static boolean isTableTarget(Object object) {
        return ETLTargetTypeEnum.VOUCHER.getNumber().equals(getTarget(object))
                || ETLTargetTypeEnum.BALANCE.getNumber().equals(getTarget(object))
                || ETLTargetTypeEnum.CASHFLOW.getNumber().equals(getTarget(object))
                || ETLTargetTypeEnum.MDDATA.getNumber().equals(getTarget(object))
                || ETLTargetTypeEnum.OTHER.getNumber().equals(getTarget(object));
    }

    public static boolean isEntriesTarget(Object object) {
        return ETLTargetTypeEnum.ENTRIES.getNumber().equals(getTarget(object));
    }

    /**
     * Reads tartype from either a form model or an entity; any other object, or null, yields an
     * empty string so the isXxxTarget checks return false.
     */
    public static String getTarget(Object object) {
        String tarType = "";
        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            tarType = D.s(model.getValue("tartype"));
        } else if (object instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) object;
            tarType = dy.getString("tartype");
        }
        return tarType;
    }

    /**
     * Returns the number of the intermediate data model, falling back to the target data model,
     * with everything from the first "@" removed: "t_etl_ab@x1" gives "t_etl_ab". A number
     * starting with "@" is left unchanged because pos must be above zero.
     */
    public static String getMultiDsMidTableRuning(DynamicObject task) {
        String number = "";
        Object dataModelMid = IDataModelUtils.getObjectValue(task, "datamodelmid");
        Object dataModelTar = IDataModelUtils.getObjectValue(task, "datamodetar");
        if (dataModelMid != null) {
            number = ((DynamicObject) dataModelMid).getString("number");
        } else if (dataModelTar != null) {
            number = ((DynamicObject) dataModelTar).getString("number");
        }
        if (StringUtils.isNotEmpty(number)) {
            int pos = number.indexOf("@");
            if (pos > 0) {
                number = number.substring(0, pos);
            }
        }
        return number;
    }

    /**
     * Derives the intermediate table's base name: "etl_" plus the lower-cased show number of the
     * target model for entries targets, otherwise plus the lower-cased task number, with hyphens
     * turned into underscores and the result cut to 22 characters. Task "SALES-COLLECTION-TASK1"
     * gives "etl_sales_collection_task1", which is cut to "etl_sales_collection_t". The table is
     * this name with the "t_" prefix, and the data model and form share the name.
     */
    public static String getMultiDsMidTable(DynamicObject task) {
        String prefix = "etl";
        String number;
        if (isEntriesTarget(task)) {
            String modelTarNumber = D.s(IDataModelUtils.getEntityValue(task, "modeltar",
                    "shownumber"));

            number = prefix + "_" + (StringUtils.isEmpty(modelTarNumber) ? "" : modelTarNumber.toLowerCase(Locale.ROOT));
        } else {
            number = prefix + "_" + task.getString("number").toLowerCase(Locale.ROOT);
        }

        // The replace runs after prefixing, so a hyphen in the model show number or task number
        // becomes an underscore in the table name too.
        number = number.replace("-", "_");

        // 表名最多保留22个字符
        return number.length() > 22 ? number.substring(0, 22) : number;
    }

    /**
     * Makes the intermediate data model match the task's current fields, runs its DDL on the
     * intermediate link and points the task's datamodelmid at the resulting model. A missing model
     * is created together with its integration reverse in one transaction; an existing one is
     * rewritten in place unless EtlMappingHelper.isChangeMidView reports the changed mid view, in
     * which case it is left as is. The task object is modified here but saved by the caller.
     */
    public static void genDataModelAndDdl(DynamicObject task) {
        // 构建模型文件，填充DS
        // 生成创建表语句

        String number = getMultiDsMidTable(task);    // 编码一样
        String name = task.getString("name");
        // Physical table name; midTableExists and getSysPKField rebuild it the same way from
        // getMultiDsMidTable.
        String tableName = "t_" + number;   // 表名称


        String remark = name;

        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(
                ETL_CATEGORY_ID, "iscx_catalog");

        // getFieldEntry also saves the intermediate-to-source field mapping and may shorten long
        // field names through the thread-cached counter.
        DynamicObjectCollection entries = getFieldEntry(task);

        DynamicObject modelObject = BusinessDataServiceHelper.loadSingle(
                EpdmDatamodelEnum.getFormId(),
                new QFilter[]{new QFilter("number", QCP.equals, number)});


        if (modelObject == null) {
            // If an integration model for this table is left from an earlier deployment it is
            // deleted and its id reused as the new resource main id, so the resource keeps its id;
            // with none, 0 is returned and a fresh id is generated.
            long deleteResMainId = deleteIscModelByTableNumber(tableName);
            // 模型对象不存在，添加
            long resMainId = deleteResMainId > 0 ? deleteResMainId : ID.genLongId();
            Map<String, Object> tableInfos = MainModelCreateServiceHelper.fillTableInfo(
                    number, name, tableName, catalog.getLong("id"), remark, entries);
            tableInfos.put("resMainId", resMainId);

            // Marks the fbatchno column with the "system" index before the model is saved; the
            // unchecked cast relies on fillTableInfo putting a list of maps under "details".
            addMidTableIndex((List<Map<String, Object>>) tableInfos.get("details"));
            // Saving the model and running the integration reverse inside one required transaction
            // keeps them from being committed separately.
            TXUtils.required(
                tx -> {
                    DynamicObject dataModel = MainModelCreateServiceHelper.saveModel(tableInfos);
                    MainModelCreateServiceHelper.iscReverse(
                            true,
                            tableName,
                            dataModel.get("name"),
                            catalog,
                            ResourceTypeEnum.DataTable.getName(),
                            remark,
                            entries,
                            resMainId,
                            false,
                            "epm",
                            null,
                            null
                            );
                }
            );
        } else {
            // Only when the mid view is unchanged is the existing model updated; otherwise this
            // branch does nothing and only the DDL step below runs.
            if (!EtlMappingHelper.isChangeMidView(task)) {
                // 连接的库没变化，根据实际情况修改
                Long mainModelId = modelObject.getLong("id");
                Map<Long, Long> idMap =
                        DataModelPresetHelper.getDataModelResMainIdMap(
                                Lists.newArrayList(mainModelId));

                // Preset field definitions of the existing model override the types and lengths
                // derived from the task before saving.
                resetFieldTypeAndLength(mainModelId, entries);
                // 存在就重新保存下
                TXUtils.required(
                    tx -> MainModelCreateServiceHelper.updateModel(
                            mainModelId, name, tableName, catalog, remark, entries,
                            idMap.get(mainModelId))
                );

                // Whether the physical table already exists is passed on to iscReverse for the
                // existing-model path.
                boolean tableExists = midTableExists(task);

                MainModelCreateServiceHelper.iscReverse(
                        false,
                        tableName,
                        modelObject.get("name"),
                        catalog,
                        ResourceTypeEnum.DataTable.getName(),
                        remark,
                        entries,
                        null,
                        tableExists,
                        "epm",
                        idMap.get(mainModelId),
                        null
                );
            }
        }

        // 已经存在，或者添加完了，进行ddl处理
        modelObject = QueryServiceHelper.queryOne(
                EpdmDatamodelEnum.getFormId(), "id,number",
                new QFilter[]{new QFilter("number", QCP.equals, number)});

        Long mainModelId = modelObject.getLong("id");
        Map<Long, Long> idMap =
                DataModelPresetHelper.getDataModelResMainIdMap(
                        Lists.newArrayList(mainModelId));
        Long resModelId = idMap.get(mainModelId);

        // DDL runs for the resource model, not the main model, so the main id is first mapped to
        // its resource id.
        executeDDL(resModelId);

        // For a KD_CLICKHOUSE intermediate link the task points at the DataEntity model for the
        // same table in the ETL catalog, and datamodelmid is left unchanged when none is found;
        // other links use the resource model and additionally rebuild and sync its integration
        // metadata.
        if (DBTypeEnum.KD_CLICKHOUSE == DBTypeEnum.getBy(getMidTableDbLink().getString("database_type"))) {
            // 附加查询条件：模型分类 = ETL模型分类
            QFilter entityFilter = new QFilter("table", QCP.equals, tableName)
                    .and("type", QCP.equals, ResourceTypeEnum.DataEntity.getNumber())
                    .and("catalog", QCP.equals, ETL_CATEGORY_ID);
            DynamicObject entityDm = QueryServiceHelper.queryOne(
                    EpdmDatamodelEnum.getFormId(), "id",
                    new QFilter[]{entityFilter});
            if (entityDm != null) {
                Map<Long, Long> entityIdMap =
                        DataModelPresetHelper.getDataModelResMainIdMap(
                                Lists.newArrayList(entityDm.getLong("id")));
                Long resEntityId = entityIdMap.get(entityDm.getLong("id"));
                task.set("datamodelmid",
                        BusinessDataServiceHelper.loadSingle(resEntityId, "epdm_dm"));
            }
        } else {
            task.set("datamodelmid", BusinessDataServiceHelper.loadSingle(resModelId, "epdm_dm"));
            // 构建报表数据库中的元数据
            String midModelNum = task.getDynamicObject("datamodelmid").getString("number");
            ResEditorUtil.buildResModel(getMidTableDbLink(), Lists.newArrayList(midModelNum),
                    catalog.getLong("id"));
            IscxService.syncIscMetaData(midModelNum);
        }
    }

    // 按模型预置字段修改字段类型和长度
    public static void resetFieldTypeAndLength(Long mainModelId, DynamicObjectCollection fields) {
        // Overrides datatype, and for varchar and nvarchar also datalen, of each field that has a
        // preset row in the given main model. Fields are matched by lower-cased name against the
        // preset field names as stored; preset rows with an empty datatype change nothing. An
        // empty field list or no preset rows returns without changes; duplicate preset names keep
        // the later row.
        if (fields == null || fields.isEmpty()) {
            return;
        }

        QFilter mainModelQf = new QFilter("mainmodel", QCP.equals, mainModelId);
        DynamicObjectCollection presetFields = QueryServiceHelper.query("epdm_dm_preset", "field,datatype,datalen",
                new QFilter[] { mainModelQf });
        if (presetFields.isEmpty()) {
            return;
        }
        // The merge function keeps the later of two preset rows with the same field name.
        Map<String, DynamicObject> presetMap = presetFields.stream().collect(Collectors.toMap(f -> f.getString("field"), f -> f, (k, v) -> v));

        for (DynamicObject field : fields) {
            String fieldName = field.getString("field").toLowerCase();
            if (presetMap.containsKey(fieldName)) {
                String dataType = presetMap.get(fieldName).getString("datatype");
                if (StringUtils.isEmpty(dataType)) {
                    continue;
                }
                field.set("datatype", dataType);
                if ("varchar".equals(dataType) || "nvarchar".equals(dataType)) {
                    field.set("datalen", presetMap.get(fieldName).getInt("datalen"));
                }
            }
        }
    }

    /**
     * Checks whether "t_" plus the intermediate table name exists on the intermediate link's
     * database. A link whose data source cannot be obtained throws with the link's name and number
     * in the message.
     */
    public static boolean midTableExists(DynamicObject etlTaskInfo) {
        // 获取链接
        DynamicObject databaselink = getMidTableDbLink();
        String linkNumber = databaselink.getString("number");
        DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);
        String dbRoute = EPDMConstant.getDBRoute().getRouteKey();
        // 获取数据源的链接
        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        if (null == ds) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。",
                            "MainModelCreateServiceHelper_1", "epm-epml-business", new Object[0]),
                            cfg.get("name"), cfg.get("number")));
        }
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);

        return ddlWrapper.tableExists(ds, "t_" + getMultiDsMidTable(etlTaskInfo));
    }

    /**
     * Sets the index name "system" on the fbatchno column of the detail maps in place; other
     * columns are not touched and the list must be non-null.
     */
    public static void addMidTableIndex(List<Map<String, Object>> fields) {
        String idxName = "system";
        List<String> indexFields = Lists.newArrayList("fbatchno");

        for (Map<String,Object> field : fields) {
            if (indexFields.contains(field.get("field"))) {
                field.put(EpdmDmPresetEnum.idxname.s(), idxName);
            }
        }
    }


    /**
     * Creates the grouping_aggr model with table t_grouping_aggr and a single long primary key
     * fid, once; if a model with that number already exists in the ETL catalog the method returns
     * immediately, so repeated deployments are idempotent. An integration model left for the table
     * is deleted and its id reused, as in genDataModelAndDdl.
     */
    public static void genGroupingAggrModel() {
        // 构建模型文件，填充DS
        // 生成创建表语句

        String number = "grouping_aggr";    // 编码一样
        String tableName = "t_" + number;   // 表名称

        QFilter filter = new QFilter("number", QCP.equals, number)
                .and("catalog", QCP.equals, EPDMConstant.ETL_CATALOG_ID);
        if (QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(), new QFilter[]{filter})) {
            return;
        }

        long deleteResMainId = deleteIscModelByTableNumber(tableName);


        long resMainId = deleteResMainId > 0 ? deleteResMainId : IDService.get().genLongId();

        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(
                EPDMConstant.ETL_CATALOG_ID, "iscx_catalog");

        DynamicObjectCollection entries = new DynamicObjectCollection(
                MetadataServiceHelper.getDataEntityType("epdm_dm_preset"), null);
        DynamicObject dynamicObject = entries.addNew();
        dynamicObject.set("field", "fid");
        dynamicObject.set("content", "fid");
        dynamicObject.set("datatype", "long");
        dynamicObject.set("required", false);
        dynamicObject.set("isprimary", true);
        Map<String, Object> tableInfos = MainModelCreateServiceHelper.fillTableInfo(number, number,
                tableName, catalog.getLong("id"), number, entries);
        tableInfos.put("resMainId", resMainId);
        TXUtils.required(
            tx -> {
                DynamicObject dataModel = MainModelCreateServiceHelper.saveModel(tableInfos);
                MainModelCreateServiceHelper.iscReverse(true, tableName, dataModel.get("name"),
                        catalog, number, entries, resMainId, false, "epm", null);
            }
        );
    }


    /**
     * 删除对应表关联 isc 的 模型，返回删除后的模型 res main id
     */
    public static Long deleteIscModelByTableNumber(String tableName) {
        // The integration model's number is the table name plus MainModelCreateServiceHelper's
        // suffix. Returns the deleted model's id so it can be reused as resource main id, or 0
        // when none existed; the exists check comes first so no delete is issued without a match.
        long resMainId = 0;
        QFilter iscNumberFilter = new QFilter("number", QCP.equals,
                tableName + MainModelCreateServiceHelper.getTableNameSuffix());
        if (QueryServiceHelper.exists("epdm_dm", new QFilter[]{iscNumberFilter})) {
            DynamicObject iscModel = QueryServiceHelper.queryOne("epdm_dm", "id",
                    new QFilter[]{iscNumberFilter});
            resMainId = iscModel.getLong("id");
            // 删除之前的
            DeleteServiceHelper.delete("epdm_dm", new QFilter[]{iscNumberFilter});
        }
        return resMainId;
    }

    /**
     * Returns the grouping_aggr model of the ETL catalog, or null before genGroupingAggrModel has
     * created it.
     */
    public static DynamicObject qryDefaultAggrModel() {
        QFilter filter = new QFilter("number", QCP.equals, "grouping_aggr");
        filter.and("catalog", QCP.equals, ETL_CATEGORY_ID);
        return QueryServiceHelper.queryOne(
                EpdmDatamodelEnum.getFormId(), "id",
                new QFilter[]{filter});
    }

    /**
     * Maps the aggregate main model to its resource model id; it requires the model to exist,
     * since the queried object is dereferenced directly.
     */
    public static Long getDefaultAggrModelResId() {
        DynamicObject model = qryDefaultAggrModel();
        Long mainModelId = model.getLong("id");
        Map<Long, Long> idMap =
                DataModelPresetHelper.getDataModelResMainIdMap(
                        Lists.newArrayList(mainModelId));
        return idMap.get(mainModelId);
    }

    /**
     * Chooses where the intermediate table's columns come from: the API result entry for webapi
     * and multi-dimensional sources, the target fields for entries targets, otherwise the source
     * result fields. All but the entries case pass through changeFieldsType, so target fields keep
     * their mapped types.
     */
    public static DynamicObjectCollection getFieldEntry(DynamicObject task) {

        if ("webapi".equals(task.getString("sourcetype")) || isMultiDsSrc(task)) {
            DynamicObjectCollection fields = webApiFieldsToCollection(task);
            return changeFieldsType(task, fields);
        } else {
            if (isEntriesTarget(task)) {
                return tarFieldsToCollection(task);
            } else {
                DynamicObjectCollection fields = modelFieldsToCollection(task);
                return changeFieldsType(task, fields);
            }
        }
    }

    /**
     * Adjusts column types in place for what the intermediate table can hold; fid and fcreatetime
     * are skipped. For simple multi-dimensional targets every type other than varchar, nvarchar,
     * decimal, bigdecimal, text, integer and long becomes varchar(50), so a datetime column
     * becomes varchar(50); for all other targets only boolean and enum columns are converted.
     * Returns the same collection, and an empty or null one unchanged.
     */
    public static DynamicObjectCollection changeFieldsType(DynamicObject task, DynamicObjectCollection fields) {
        if (fields == null || fields.isEmpty()) {
            return fields;
        }
        List<String> ignoreFields = Lists.newArrayList("fid","fcreatetime");

        if (isSimpleMultiDsTarget(task)) {    // bgmd、bcm兼容库的时候进行处理
            // 不在支持列表中的类型改成文本（50）
            for (DynamicObject field : fields) {
                String fieldName = field.getString("field");
                if (ignoreFields.contains(fieldName)){
                    continue;
                }
                //类型对应
                String dataType = field.getString("datatype");
                // The comparison uses the type mapped to its epdm name, but rows that are not
                // converted keep their original datatype value.
                dataType = DataModelFieldDataTypeEnum.iscxToEpdmType(dataType);

                if (DataModelFieldDataTypeEnum.VARCHAR.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.NVARCHAR.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.DECIMAL.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.BIGDECIMAL.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.TEXT.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.INTEGER.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.LONG.name().equalsIgnoreCase(dataType)) {
                } else {
                    // Converted columns get a fixed length of 50.
                    field.set("datatype", DataModelFieldDataTypeEnum.VARCHAR.name().toLowerCase(Locale.ENGLISH));
                    field.set("datalen", 50);
                }

            }
        } else {
            // boolean 和 enum的字段，改成文本
            for (DynamicObject field : fields) {
                String fieldName = field.getString("field");
                if (ignoreFields.contains(fieldName)){
                    continue;
                }
                //类型对应
                String dataType = field.getString("datatype");
                dataType = DataModelFieldDataTypeEnum.iscxToEpdmType(dataType);

                if (DataModelFieldDataTypeEnum.BOOLEAN.name().equalsIgnoreCase(dataType)
                    || "ENUM".equalsIgnoreCase(dataType)){
                    field.set("datatype", DataModelFieldDataTypeEnum.VARCHAR.name().toLowerCase(Locale.ENGLISH));
                    field.set("datalen", 50);
                }

            }

        }
        return fields;
    }

    // 是否为兼容的多维
    public static boolean isSimpleMultiDsTarget(DynamicObject task) {
        // A MULTIDS or BCMEXT target counts as simple for a BGMD target app, for a BCM target with
        // no biz model (id 0), or for an EMR target whose biz model has type MUITL and is not an
        // extended multi model. Every other case, including an EMR biz model that cannot be found,
        // is not simple.
        if (!isMultiDsTarget(task)) {
            return false;
        }
        String appTar = task.getString("apptar");
        if (isBgmd(appTar)) {
            return true;
        } else if (isBcm(appTar) && task.getLong("bizmodeltarid") == 0) {
            // 兼容的模型，没有对应模型
            return true;
        } else if (isEmr(appTar)) {
            DynamicObject bizModel = qryBizModelById(task.getLong("bizmodeltarid"), AppTypeEnum.EMR.getAppNum());
            if (bizModel != null) {
                // The biz model's type must be present for this comparison.
                String modeltype = bizModel.getString("type");
                // 多维模型且非扩展多维
                if (modeltype.equals(BizModelTypeEnum.MUITL.getValue()) && !bizModel.getBoolean("isextmulti")) {
                    return true;
                }
            }

        }
        return false;
    }

    // 获取抽取来源 webapi 对应的字段集合
    public static DynamicObjectCollection webApiFieldsToCollection(DynamicObject task) {
        // Builds intermediate columns from the API result entry: each name goes through
        // formatMidTableFieldName, types use the nvarchar mapping, string columns get length 200,
        // and none is marked primary or required. The system columns are then added and the
        // renamed-to-original name map is saved for the task, so getMidTableFieldName can
        // translate later.
        DynamicObjectCollection apiResults = task.getDynamicObjectCollection("api_result");
        Set<String> modelFieldSet = new LinkedHashSet<>(16);
        Map<String, String> midToSrcFieldMap = new HashMap<>(16);
        DynamicObjectCollection collection = new DynamicObjectCollection(
                MetadataServiceHelper.getDataEntityType("epdm_dm_preset"), null);
        for (DynamicObject resultField : apiResults) {
            String field = formatMidTableFieldName(resultField.getString("result_field_name"));
            modelFieldSet.add(field);
            String dataType = resultField.getString("result_data_type");
            // The nvarchar variant of the type mapping is used for source-side columns here and in
            // modelFieldsToCollection, unlike tarFieldsToCollection.
            dataType = DataModelFieldDataTypeEnum.iscxToEpdmTypeNvarchar(dataType);
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", field);
            dynamicObject.set("content", resultField.getString("result_field_label"));
            dynamicObject.set("datatype", dataType);
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", false);
            if ("varchar".equals(dataType) || "nvarchar".equals(dataType)) {
                dynamicObject.set("datalen", 200);
            }
            midToSrcFieldMap.put(field, resultField.getString("result_field_name"));
        }
        addCommonFields(collection, modelFieldSet);
        saveMidToSrcFieldMapping(task, midToSrcFieldMap);
        return collection;
    }

    /**
     * Builds intermediate columns from the source result fields: names are formatted, a column
     * named fid becomes primary, string columns get length 200, and labels are made unique. Types
     * and lengths are then overridden from the source data model's presets, system columns are
     * appended, and the intermediate-to-source name map is saved.
     */
    public static DynamicObjectCollection modelFieldsToCollection(DynamicObject task) {
        Set<String> modelFieldSet = new LinkedHashSet<>(16);
        Set<String> contentSet = new HashSet<>(16);
        DynamicObjectCollection resultFields = task.getDynamicObjectCollection("result_fields");
        DynamicObjectCollection collection = new DynamicObjectCollection(
                MetadataServiceHelper.getDataEntityType("epdm_dm_preset"), null);
        Map<String, String> midToSrcFieldMap = new HashMap<>(16);
        for (DynamicObject resultField : resultFields) {
            // content 重名时拼上字段名，避免重复
            String field = formatMidTableFieldName(resultField.getString("field_name"));
            String dataType = resultField.getString("data_type");
            String content = resultField.getString("field_label");
            dataType = DataModelFieldDataTypeEnum.iscxToEpdmTypeNvarchar(dataType);
            modelFieldSet.add(field);
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", field);
            // A repeated label is prefixed with the column name; if "fqty" is the second field
            // labelled "Amount" its label becomes "fqty_Amount", while the first keeps "Amount".
            dynamicObject.set("content", contentSet.contains(content) ? field + "_" + content : content);
            contentSet.add(content);
            dynamicObject.set("datatype", dataType);
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", field.equals("fid"));
            if (DataModelFieldDataTypeEnum.VARCHAR.name().equalsIgnoreCase(dataType) || DataModelFieldDataTypeEnum.NVARCHAR.name().equalsIgnoreCase(dataType)) {
                dynamicObject.set("datalen", 200);
            }
            midToSrcFieldMap.put(field, resultField.getString("field_name"));   // key 已经被变换了，记录变换后字段到源字段的映射
        }

        // 按来源模型的预置字段修订类型和长度
        resetFieldTypeAndLength(task.getLong("datamodesrc_id"), collection);


        addCommonFields(collection, modelFieldSet);
        saveMidToSrcFieldMapping(task, midToSrcFieldMap);
        return collection;
    }


    // 字段名称，做转换、做缩短
    public static String formatMidTableFieldName(String oldFieldName) {
        // Turns a source field name into an intermediate column name: dots become underscores, and
        // names of 22 characters or fewer get an "f" prefix unless they already start with "f", so
        // "org.number" becomes "forg_number". Longer names are cut to 20 characters plus a
        // two-digit counter kept per prefix in the thread cache, without the "f" prefix. Results
        // therefore depend on what was formatted earlier in the same thread, which is why the
        // mapping is saved with the task.
        if (StringUtils.isEmpty(oldFieldName)) {
            return oldFieldName;
        }
        // 含有点，替换成下划线
        oldFieldName = oldFieldName.replace(".", "_");
        int maxLength = 22;
        if (oldFieldName.length() > maxLength) {
            // A long name already shortened in this thread returns its earlier result, so calling
            // twice with the same name gives the same column.
            Object fullFieldCacheValue = ThreadCache.get("EPDMETLTaskHelper.formatMidTableFieldName." + oldFieldName);
            if (null != fullFieldCacheValue) {
                return D.s(fullFieldCacheValue);
            }
            // 取前缀，然后为前缀添加递增后缀
            String subFieldKey = oldFieldName.substring(0, maxLength - 2);
            String suffix;
            Object subFieldCacheValue = ThreadCache.get("EPDMETLTaskHelper.formatMidTableFieldName." + subFieldKey);
            if (subFieldCacheValue == null) {
               suffix  = "01";
            } else {
                int count = Integer.parseInt(subFieldCacheValue.toString()) + 1;
                suffix  = String.format("%02d", count);
            }
            // The prefix entry stores the last suffix used, which the next long name with this
            // prefix increments.
            ThreadCache.put("EPDMETLTaskHelper.formatMidTableFieldName." + subFieldKey, suffix);
            ThreadCache.put("EPDMETLTaskHelper.formatMidTableFieldName." + oldFieldName, subFieldKey + suffix);
            return subFieldKey + suffix;

        }
        if (!oldFieldName.startsWith("f")) {
            oldFieldName = "f" + oldFieldName;
        }
        return oldFieldName;
    }

    /**
     * 目标表字段  转为字段集合
     * @param task
     * @return
     */
    public static DynamicObjectCollection tarFieldsToCollection(DynamicObject task){
        // Builds intermediate columns from the target fields with names unchanged and types mapped
        // without the nvarchar variant; fid becomes primary and string columns get length 200.
        // Unlike the source variants, no name mapping is saved.
        Set<String> tarFieldSet = new LinkedHashSet<>(16);
        DynamicObjectCollection tarFields = task.getDynamicObjectCollection("tar_fields");
        DynamicObjectCollection collection = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("epdm_dm_preset"),null);
        for(DynamicObject tarField : tarFields){
            String field = tarField.getString("field_name_tar");
            String dataType = tarField.getString("data_type_tar");
            dataType = DataModelFieldDataTypeEnum.iscxToEpdmType(dataType);
            tarFieldSet.add(field);
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field",field);
            dynamicObject.set("content",tarField.getString("field_label_tar"));
            dynamicObject.set("datatype",dataType);
            dynamicObject.set("required",false);
            dynamicObject.set("isprimary",field.equals("fid"));
            if (DataModelFieldDataTypeEnum.VARCHAR.name().equalsIgnoreCase(dataType) ||
                    DataModelFieldDataTypeEnum.NVARCHAR.name().equalsIgnoreCase(dataType)){
                dynamicObject.set("datalen", 200);
            }
        }
        addCommonFields(collection,tarFieldSet);
        return collection;
    }


    /**
     * 目标表 字段 添加公共字段 (fid,fbatchno,fcreatetime,collecttask)
     * @param collection
     * @param modelFieldSet
     */
    private static void addCommonFields(DynamicObjectCollection collection,Set<String> modelFieldSet){
        // fid
        if (modelFieldSet == null || modelFieldSet.contains("fid")){
            // When the set is null or already holds fid, every existing fid row (matched
            // case-insensitively) is forced to long; otherwise a long primary fid column is added.
            for(DynamicObject row : collection){
                if("fid".equalsIgnoreCase(row.getString("field"))){
                    row.set("datatype", "long");
                }
            }
        }else {
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field","fid");
            dynamicObject.set("content","fid");
            dynamicObject.set("datatype","long");
            dynamicObject.set("required",false);
            dynamicObject.set("isprimary",true);
        }
        // The batch number, create time and collect-task columns are added only when absent, and
        // only with a non-null set; a null set only gets the fid handling above.
        if (modelFieldSet != null && !modelFieldSet.contains("fbatchno")) {
            // fbatchno
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", "fbatchno");
            dynamicObject.set("content", "fbatchno");
            dynamicObject.set("datatype", "varchar");
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", false);
            dynamicObject.set("datalen", 50);
        }
        if (modelFieldSet != null && !modelFieldSet.contains("fcreatetime")){
            // fcreatetime
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field","fcreatetime");
            dynamicObject.set("content","fcreatetime");
            dynamicObject.set("datatype","datetime");
            dynamicObject.set("required",false);
            dynamicObject.set("isprimary",false);
        }
        if (modelFieldSet != null && !modelFieldSet.contains(ErTableColEnum.COLLECTTASK.getCode())) {
            // collecttask
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", ErTableColEnum.COLLECTTASK.getCode());
            dynamicObject.set("content", ErTableColEnum.COLLECTTASK.getCode());
            dynamicObject.set("datatype", "varchar");
            dynamicObject.set("datalen", 50);
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", false);
        }
    }

    /**
     * 执行DDL
     * @param resModelId
     */
    private static void executeDDL(Long resModelId){
        // Runs the DDL for one resource model on the intermediate link through the EPDM
        // execute-DDL helper. The "isDefaultNull" flag is put into the thread cache before doDDl
        // and is not removed here, so it stays set for later work in the same thread.
        DynamicObject databaselink = getMidTableDbLink();
        List<Long> resModelIds = Lists.newArrayList(resModelId);
        String linkNumber = databaselink.getString("number");
        DataModelMsErHelper dataModelMsErHelper = new DataModelMsErHelper();
        dataModelMsErHelper.init(AppTypeEnum.EPDM.getAppNum(),"epdm_dm_excuteddl");
        ThreadCache.put("isDefaultNull", "1");
        new DataModelExcuteDDLHelper(true).doDDl(resModelIds,linkNumber,dataModelMsErHelper);
    }

    /**
     * 根据目标表的属性 自动设置 映射类型
     * @param view
     * @param model
     * @param row
     */
    public static void changeMappedType(IFormView view,IDataModel model,int row){
        // Recomputes the mapping type of one row, or of every row when row is negative, then
        // refreshes which target cells are editable and redraws the entry. When the mid view is
        // changed, the mapping entry and its columns carry the "mid2_" prefix.
        String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(model);
        String columnNamePrefix = EtlMappingHelper.isChangeMidView(model) ? "mid2_" : "";
        DynamicObjectCollection mappingEntry = model.getEntryEntity(mappingEntriesName);
        Map<String,String> mdDimTypeMap = getTarFieldDimType(model);
        if(row>=0){
            DynamicObject mapping = mappingEntry.get(row);
            changeMappedTypeOneRow(mapping,mdDimTypeMap, columnNamePrefix);
        }else{
            for(DynamicObject mapping:mappingEntry){
                changeMappedTypeOneRow(mapping,mdDimTypeMap, columnNamePrefix);
            }
        }
        enableTarColumn(view,model);
        view.updateView(mappingEntriesName);
    }

    /**
     * 根据目标表的属性 自动设置 映射类型（单行）  columnNamePrefix 列名前缀
     * @param mapping
     * @param mdDimTypeMap
     */
    public static void changeMappedTypeOneRow(DynamicObject mapping,Map<String,String> mdDimTypeMap, String columnNamePrefix) {
        // Derives a row's mapping type from what it holds, in this order: a SPECIAL row is left
        // alone; a target column FMONEY whose dimension type is measure becomes MEASURE even if a
        // fixed value is set; otherwise a fixed value gives TARGET_DEFAULT, a source column gives
        // COMBO or SIMPLE, and an empty row clears the type.
        if(mapping == null){
            return;
        }
        String columnName_mappedtype = columnNamePrefix + "mappedtype";
        String columnName_tar_column  = columnNamePrefix + "tar_column";
        String columnName_src_column  = columnNamePrefix + "src_column";
        String columnName_fixed_value  = columnNamePrefix + "fixed_value";
        if(DimMappTypeEnum.SPECIAL.getCode().equals(mapping.getString(columnName_mappedtype))){
            return;
        }
        String tarColumn = mapping.getString(columnName_tar_column);
        // The FMONEY check ignores case on the column name, but the dimension-type lookup uses the
        // column name exactly as stored in the row.
        if ("FMONEY".equalsIgnoreCase(tarColumn)
                && mdDimTypeMap.containsKey(tarColumn)
                && MDDimTypeEnum.MEASURE.getType().equals(mdDimTypeMap.get(tarColumn))){
            mapping.set(columnName_mappedtype, DimMappTypeEnum.MEASURE.getCode());
        }else if(StringUtils.isNotEmpty(mapping.getString(columnName_fixed_value))){
            mapping.set(columnName_mappedtype, DimMappTypeEnum.TARGET_DEFAULT.getCode());
        }else if(StringUtils.isNotEmpty(mapping.getString(columnName_src_column))) {
            // Several source columns make a combination: source "a,b" becomes COMBO, while ",a"
            // or "a" becomes SIMPLE.
            if (mapping.getString(columnName_src_column).indexOf(",") > 0) {
                mapping.set(columnName_mappedtype, DimMappTypeEnum.COMBO.getCode());
            } else {
                mapping.set(columnName_mappedtype, DimMappTypeEnum.SIMPLE.getCode());
            }
        }else{
            mapping.set(columnName_mappedtype, "");
        }
    }


    /**
     * 发布多数据源的中间表
     * 1.更新 数据模型并执行ddl
     * 2.更新表映射
     * 3.发布 汇总模型
     * 4.生成中间表自定义表单
     * @param etlTaskInfo
     */
    public static void deployMultiDsTarget(DynamicObject etlTaskInfo){
        //1.更新 数据模型并执行ddl
        genDataModelAndDdl(etlTaskInfo);
        //2.更新表映射
        EtlMappingHelper.saveMidTableMapping(etlTaskInfo);
        //3.发布 汇总模型
        genGroupingAggrModel();
        //4.生成中间表自定义表单
        buildMidTableCustomizedForm(etlTaskInfo);
        // The final save persists datamodelmid and the other fields set on the task during the
        // steps above; nothing before it saves the task itself.
        SaveServiceHelper.save(new DynamicObject[]{etlTaskInfo});
    }


    /**
     * 构建 中间表自定义表单
     * @param etlTaskInfo
     */
    public static void buildMidTableCustomizedForm(DynamicObject etlTaskInfo){
        //多数据源中间表 生成或加载表单模型
        String number = getMultiDsMidTable(etlTaskInfo);
        // Creates or reloads the form metadata named like the intermediate table, then adds one
        // entity field per intermediate column except fid and deploys it. getFieldEntry is called
        // again here, so the intermediate-to-source mapping is saved again and shortened names
        // repeat those of the same thread.
        CustomizedFormBuilder customizedFormBuilder;
        // An existing form with this number is reloaded; otherwise a new base form is created in
        // app epdm with the table "t_" plus the number.
        if(MetadataDao.checkNumber(number)){
            customizedFormBuilder = CustomizedFormBuilder.loadFormModelMeta(number);
        }else{
            customizedFormBuilder = new CustomizedFormBuilder();
            customizedFormBuilder.setFormNumber(number);
            customizedFormBuilder.setFormName(number);
            customizedFormBuilder.setBizAppNum("epdm");
            customizedFormBuilder.setTableName("t_"+number);
            customizedFormBuilder.setParentFormId(null);
            customizedFormBuilder.setBizUnitNum("epdm_etl_dynamic");
            customizedFormBuilder.setFormModelType("BaseFormModel");
            customizedFormBuilder.createNewMetadata();
        }
        DynamicObjectCollection entries = getFieldEntry(etlTaskInfo);
        if(entries != null && entries.size() > 0){
            String field, content, datatype;
            for (DynamicObject row : entries) {
                field = row.getString("field");
                if ("fid".equalsIgnoreCase(field)){
                    continue;
                }
                content = row.getString("content");
                datatype = row.getString("datatype");
                // long and integer columns become big-integer fields, datetime a date-time field,
                // decimal a decimal field, and any other value a text field.
                switch (datatype) {
                    case "long":
                        customizedFormBuilder.addEntityField(
                                searchFormFieldType(Long.class),
                                null,
                                field, content, field,
                                null);
                        break;
                    case "datetime":
                        customizedFormBuilder.addEntityField(
                                searchFormFieldType(Date.class),
                                null,
                                field, content, field,
                                null);
                        break;
                    case "integer":
                        customizedFormBuilder.addEntityField(
                                searchFormFieldType(Integer.class),
                                null,
                                field, content, field,
                                null);
                        break;
                    case "decimal":
                        customizedFormBuilder.addEntityField(
                                searchFormFieldType(BigDecimal.class),
                                null,
                                field, content, field,
                                null);
                        break;
                    default:
                        customizedFormBuilder.addEntityField(
                                searchFormFieldType(String.class),
                                null,
                                field, content, field,
                                null);
                        break;
                }
            }
        }
        customizedFormBuilder.deployMetadata();
    }

    public static Class<? extends Field> searchFormFieldType(Class<?> propertyType) {
        // Maps a Java type to a form field class: floating and BigDecimal to decimal, int and long
        // (boxed or primitive) to big integer, DynamicObject to base data, Date to date-time,
        // boolean to check box, and anything else to text.
        if (propertyType == BigDecimal.class || propertyType == Double.class || propertyType == Double.TYPE) {
            return DecimalField.class;
        } else if (propertyType == Integer.class || propertyType == Integer.TYPE || propertyType == Long.class
                || propertyType == Long.TYPE) {
            return BigIntField.class;
        } else if (propertyType == DynamicObject.class) {
            return BasedataField.class;
        } else if (propertyType == Date.class) {
            return DateTimeField.class;
        } else if (propertyType == Boolean.class || propertyType == Boolean.TYPE) {
            return CheckBoxField.class;
        } else {
            return TextField.class;
        }
    }


    /**
     * 根据数据源信息生成收集方案并保存
     * @param etlTaskInfo
     */
    public static void saveDiConfig(DynamicObject etlTaskInfo){
        // Builds the integration scheme for the task with the service the factory selects for it
        // and saves it; a failed save is rethrown with the service's message, so the caller can
        // abort deployment.
        AbstractDISchemeBoService diSchemeBOService= DISchemeBoServiceFactory.getDISchemeBoService(etlTaskInfo);
        DISaveConfigService diSaveConfigService=new DISaveConfigService();
        DIResult diResult=diSaveConfigService.saveConfig(diSchemeBOService.buildDiSchemeBO());
        if(!diResult.isSuccess()){
            throw new KDBizException(diResult.getMessage());
        }
    }

    /**
     * 目标相关的字段设置是否可编辑
     * @param view
     * @param model 
     */
    public static void enableTarColumn(IFormView view,IDataModel model){
        // For MULTIDS and BCMEXT targets, locks the target-column cell of a mapping row whose
        // column is one of the target fields, and the member-map cell of rows mapped to a measure
        // dimension. Each target field locks only the first row using it, because it is removed
        // from the list once matched; with two rows mapped to "fentity" the second stays editable.
        if(isMultiDsTarget(model)){
            List<String> tarFields = IDataModelUtils.getEntryColValueList(model,"tar_fields",
                    "field_name_tar");
            Map<String,String> tarDimTypeMap = getTarFieldDimType(model);
            String tarEntriesName = EtlMappingHelper.getTarMappingEntriesName(model);
            DynamicObjectCollection mappingEntries = model.getEntryEntity(tarEntriesName);
            boolean changeView = EtlMappingHelper.isChangeMidView(model);
            String tarColumnName = changeView ? "mid2_tar_column" : "tar_column";
            String memberMapColumnName = changeView ? "mid2_membermap" : "membermap";
            for(int i=0;i<mappingEntries.size();i++){
                String tarColumn = mappingEntries.get(i).getString(tarColumnName);
                if(tarFields.contains(tarColumn)){
                    view.setEnable(Boolean.FALSE,i,tarColumnName);
                    tarFields.removeIf(f->f.equals(tarColumn));
                }
                if(tarDimTypeMap.containsKey(tarColumn) && MDDimTypeEnum.MEASURE.getType().equals(tarDimTypeMap.get(tarColumn))){
                    view.setEnable(Boolean.FALSE,i,memberMapColumnName);
                }
            }
        }
    }

    /**
     * 来源是多数据源
     * @param object
     * @return
     */
    public static boolean isMultiDsSrc(Object object){
        // Source type multids, read from either a form model or an entity through getSrc.
        return "multids".equals(getSrc(object));
    }

    /**
     * 来源是webapi
     * @param object
     * @return
     */
    public static boolean isWebAPISrc(Object object){
        return "webapi".equals(getSrc(object));
    }

    /**
     * 来源是新建实体
     * @param object
     * @return
     */
    public static boolean isNewEntitySrc(Object object){
        return "entity".equals(getSrc(object));
    }

    /**
     * 获取来源类型
     * @param object
     * @return
     */
    public static String getSrc(Object object){
        // Reads sourcetype from a form model or an entity; any other object, or null, gives an
        // empty string so the isXxxSrc checks return false.
        String srcType = "";
        if(object instanceof IDataModel){
            IDataModel model = (IDataModel)object;
            srcType = D.s(model.getValue("sourcetype"));
        }else if (object instanceof DynamicObject){
            DynamicObject dy = (DynamicObject)object;
            srcType = dy.getString("sourcetype");
        }
        return srcType;
    }

    /**
     * 判断数据连接是否为self类型
     * @param databaseLink 数据连接
     * @return
     */
    public static boolean isSelf(DynamicObject databaseLink){
        // The link must be non-null here.
        return "self".equals(databaseLink.getString("database_type"));
    }
    
    /**
     * 多数据源 来源/目标 相关字段的显示隐藏
     * isSrc 是否为来源
     * @param view
     * @param model
     */
    public static void multiDsVisible(IFormView view,IDataModel model,boolean isSrc){
        // Shows the fields that apply to the chosen source or target only when that side is
        // multi-dimensional. All related fields are hidden first, then: a source from another data
        // center shows app and data model; otherwise app and model are shown, plus data model and
        // its name for EMR or the biz model base data for BGMD. The source side also shows panel
        // flexpanelap7 only for a KD_OLAP link.
        if (isSrc && !EPDMETLTaskHelper.isMultiDsSrc(model)) {
            return;
        }
        if(!isSrc && !EPDMETLTaskHelper.isMultiDsTarget(model)){
            return;
        }
        String linkField = isSrc ? "linksrc" : "linktar";
        String appField = isSrc ? "appsrc" : "apptar";
        String modelField = isSrc ? "modelsrc" : "modeltar";
        String multiDsField = isSrc ? "multidssrc" : "multids";
        String dataModelField = isSrc ? "datamodesrc" : "datamodetar";
        String dataModelNameField = isSrc ? "basedatapropfield" : "basedatapropfield1";
        String bizModelSrcBaseData = isSrc ? "bizmodelsrc_basedata" : "bizmodeltar_basedata";
        // 先隐藏相关字段
        view.setVisible(Boolean.FALSE,appField,modelField,dataModelField,dataModelNameField,multiDsField,
                bizModelSrcBaseData);
        // 多数据源 源端，链接字段显示隐藏
        if(isSrc){
            DynamicObject linkSrc = (DynamicObject)model.getValue(linkField);
            view.setVisible(EPDMETLTaskHelper.isMultiDbLink(linkSrc),new String[]{"flexpanelap7"});
        }
        if (isSrc && srcIsOtherDataCenter(model))
        {
            view.setVisible(Boolean.TRUE,appField,dataModelField);
        }else{
            view.setVisible(Boolean.TRUE,appField,modelField);
            String appSrc = D.s(model.getValue(appField));
            // With no app chosen, only app and model stay visible.
            if (StringUtils.isEmpty(appSrc)){
                return;
            }
            AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(appSrc);
            if (appTypeEnum == AppTypeEnum.EMR) {
                view.setVisible(Boolean.TRUE,dataModelField,dataModelNameField);
            }else if(appTypeEnum == AppTypeEnum.BGMD){
                view.setVisible(Boolean.TRUE,bizModelSrcBaseData);
            }
        }
    }

    /**
     * 来源单据数据是否是其他数据中心的数据
     * @param object
     * @return
     */
    public static boolean srcIsOtherDataCenter(Object object){
        // Reads the otherdc flag from a form model or an entity and converts it to a boolean; D.x
        // decides how a missing value converts.
        return D.x(getObjectValue(object, "otherdc"));
    }

    /**
     * 获取对象字段信息
     * @param object
     * @param key
     * @return
     */
    public static Object getObjectValue(Object object ,String key){
        // Returns null for objects that are neither a form model nor an entity, so callers get no
        // value rather than an exception.
        if(object instanceof IDataModel){
            IDataModel model = (IDataModel)object;
            return model.getValue(key);
        }else if (object instanceof DynamicObject){
            DynamicObject dy = (DynamicObject)object;
            return dy.get(key);
        }
        return null;
    }

  /**
   * 同步维度
   */
  public static void syncDim(IFormView view, IDataModel model, boolean isSrc) {
    //isSrc--true 来源；false 目标
    String linkField = isSrc ? "linksrc" : "linktar";
    // Refills the API result entry (source) or target fields entry (target) with dimensions. A
    // source from another data center takes the columns of the data model found by the source
    // model's cube number; every other case asks the app's open API for the dimensions of model
    // and biz model. Tips end the method early, and the entry is cleared before fetching, so a
    // later empty result leaves it empty.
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
      // The cube number is the source data model number without a "t_" prefix and "@" suffix, for
      // example "t_cube1@x" gives "cube1".
      String cubeNum = getCubeNumByStructNum(
          D.s(IDataModelUtils.getModelValue("datamodesrc", model, "number")));
      String entityId = getEntityIdByNumber(cubeNum);
      // getEntityIdByNumber returns "0" when no data model has that number.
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

      // EMR requires a biz model; other apps may continue with an empty biz model number.
      DynamicObject bizModel = qryBizModelById(D.l(model.getValue(bizModelField)), app);
      if (AppTypeEnum.EMR.getAppNum().equals(app) && bizModel == null) {
        view.showTipNotification(
            ResManager.loadKDString("请先填写多维模型信息", "EPDMETLTaskHelper_13", "epm-epml-business"));
        return;
      }

      String bizModelNum = bizModel == null ? "" : bizModel.getString("number");
      // For BGMD the dataset base data supplies the biz model number; for a BCM target an extended
      // model overrides it when selected.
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

      model.deleteEntryData(tarEntry);
      // Dimensions are always read through this data center's own link, whichever link the task
      // uses.
      ArrayList<HashMap> dimsData = qryDims(EPDMConstant.getSelfLink(true), app, modelValue.getString("shownumber"),
          bizModelNum);
      if (CollectionUtils.isNotEmpty(dimsData)) {
        model.batchCreateNewEntryRow(tarEntry, dimsData.size());
        for (int i = 0; i < dimsData.size(); i++) {
          model.setValue(tarFieldName, dimsData.get(i).get("number"), i);
          model.setValue(tarFieldLabel, dimsData.get(i).get("name"), i);
          model.setValue(tarDataType, getDimDataType(dimsData.get(i)), i);
          // Target rows also record the dimension's type, defaulting to NORMAL, which
          // getTarFieldDimType and changeMappedTypeOneRow read later.
          if (!isSrc) {
            String mddimtype = (String) dimsData.get(i).get("mdDimType");
            model.setValue("mddimtype", StringUtils.isNotEmpty(mddimtype) ? mddimtype : MDDimTypeEnum.NORMAL.getType(), i);
          }
        }
        if (!isSrc) {
          addFmoneyDimTar(view, model);
        }
        view.showSuccessNotification(
            ResManager.loadKDString("同步成功", "EPDMETLTaskHelper_14", "epm-epml-business"));
      } else {
        view.showTipNotification(
            ResManager.loadKDString("维度信息为空", "EPDMETLTaskHelper_15", "epm-epml-business"));
      }
      // The source side always calls addFmoneyDim, which adds nothing when the entry ended up
      // empty.
      if (isSrc) {
        addFmoneyDim(view, model);
      }
    }
  }

  /**
   * 获取维度类型数据
   */
  public static String getDimDataType(Map<String, Object> dimMap) {
    // Returns the column type for a dimension: "string" when the map has no dataType or it is
    // STRING, otherwise the database field type the enum maps to, such as a decimal type for
    // numeric dimensions.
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
    // Asks the app's open API for the dimensions of a model and biz model and returns them as a
    // list of maps with number, name, dataType and mdDimType. A self link is passed as null. Any
    // exception from the call is replaced by an "app not supported" message; an unsuccessful or
    // empty answer gives an empty list, and a failure message is logged.
    ArrayList<HashMap> dimsData = new ArrayList<>(10);
    DynamicObject databaseLinkFull = BusinessDataServiceHelper.loadSingle(
        link.getLong("id"), "isc_database_link");
    CustomApiResult<Object> dims = null;
    try {
      dims = AppOpenApiHelper.get(app).queryDims(
          app, modelShowNum, bizModelNum, isSelf(databaseLinkFull) ? null : databaseLinkFull);
    } catch (Exception e) {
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
    // Appends a decimal fmoney row with dimension type measure to the target fields, only for an
    // EMR target with at least one synced field and a biz model that is multi-dimensional and not
    // extended.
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
        model.setValue("mddimtype", MDDimTypeEnum.MEASURE.getType(), row);
      }
    }
  }

  /**
   * 验证是否多维且非扩展模型
   */
  private static boolean isMultiAndNotExtModel(Long modelId, Long bizModelId) {
    // Reads the flag from the model cache; model and biz model must both be found there.
    EpbsModelCache epbsModelCache = ModelCacheHelper.get(modelId);
    return epbsModelCache.getBizModelById(bizModelId).isMultiAndNotExtModel();
  }

  /**
   * 新增度量字段fmoney
   */
  public static void addFmoneyDim(IFormView view, IDataModel model) {
    // Appends a decimal fmoney column to a non-empty API result entry. EMR sources get it only for
    // a multi-dimensional, non-extended biz model; sources of other apps always get it. The name
    // is upper-cased to "FMONEY" for a KD_OLAP link.
    Long modelId = D.l(IDataModelUtils.getModelValue("modelsrc", model, "id"));
    Long bizModelId = D.l(model.getValue("bizmodelsrcid"));
    if (AppTypeEnum.EMR.getAppNum().equals(D.s(model.getValue("appsrc")))
        && !isMultiAndNotExtModel(modelId, bizModelId)) {
      // 多维应用下，不是多维且非扩展口径的模型不需要添加度量
      return;
    }

    DynamicObjectCollection apiResultColl = model.getEntryEntity("api_result");
    if (apiResultColl != null && !apiResultColl.isEmpty()) {
      String fmoneyField = "fmoney";
      if (isMultiDbLink((DynamicObject) model.getValue("linksrc"))) {
        fmoneyField = fmoneyField.toUpperCase(Locale.ENGLISH);//多维体系字段大写
      }
      int row = model.createNewEntryRow("api_result");
      model.setValue("result_field_name", fmoneyField, row);
      model.setValue("result_field_label", fmoneyField, row);
      model.setValue("result_data_type", "decimal", row);
      view.updateView("api_result");
    }
  }

  /**
   * Rebuilds the API parameters from the synced API result after a source dimension sync: EMR gets
   * year and period, BGMD BudgetPeriod, BCM year, period, Scenario and Entity. Year and period
   * names come from the model's dimensions unless the source is another data center, where "Year"
   * and "Period" are used. A member missing from the results is skipped, and names are lower-cased
   * unless the link is KD_OLAP.
   */
  public static void addMultiDsSrcParams(IFormView view, IDataModel model) {
    // 多维来源维度同步完成后可以调用该方法
    DynamicObjectCollection apiResultColl = model.getEntryEntity("api_result");
    if (apiResultColl != null && !apiResultColl.isEmpty()) {
      Map<String, DynamicObject> apiResultMap = apiResultColl.stream()
          .collect(Collectors.toMap(k -> k.getString("result_field_name"), v -> v, (v1, v2) -> v1));
      String app = D.s(model.getValue("appsrc"));
      String yearMember = "Year";
      String periodMember = "Period";
      String scenarioMember = "Scenario"; // 仅合并应用使用
      String entityMember = "Entity";
      if (!srcIsOtherDataCenter(model)) { // 非其他数据中心来源时，从模型取年、期间维度成员编码
        Long modelId = D.l(model.getValue("modelsrc_id"));
        Long bizModelId = D.l(model.getValue("bizmodelsrcid"));
        // getDimMemberNum throws when the model has no such dimension, so get(0) always has an
        // element here.
        yearMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Year, true).get(0);
        periodMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Period, true).get(0);
      }
      model.deleteEntryData("api_param"); // 先删除默认值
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
      if (!apiParams.isEmpty() && !isMultiDbLink((DynamicObject) model.getValue("linksrc"))) {
        apiParams.forEach(param -> {
          param.set("param_field_name", param.getString("param_field_name").toLowerCase(Locale.ROOT));
        });
      }
      view.updateView("api_param");
    }
  }

  /**
   * Adds one single-valued API parameter copied from the result row named member; members absent
   * from the results add nothing.
   */
  private static void setApiParamValue(IDataModel model, Map<String, DynamicObject> apiResultMap, String member) {
    if (!apiResultMap.containsKey(member)) {
      return;
    }
    DynamicObject apiResult = apiResultMap.get(member);
    int row = model.createNewEntryRow("api_param");
    model.setValue("param_field_name", apiResult.getString("result_field_name"), row);
    model.setValue("param_field_label", apiResult.getString("result_field_label"), row);
    model.setValue("param_data_type", apiResult.getString("result_data_type"), row);
    model.setValue("param_is_multiple", "0", row); // 默认"否"
  }

  /**
   * Only links whose database type is KD_OLAP, ignoring case, count as multi-dimensional; a null
   * link does not.
   */
  public static boolean isMultiDbLink(DynamicObject link) {
    if (null == link) {
      return false;
    }
    String dataBaseType = link.getString("database_type");
    return "KD_OLAP".equalsIgnoreCase(dataBaseType);
  }

  /**
   * Validates the source query parameters, then, for a source in this data center, refreshes the
   * structure the generated script queries: EMR saves an entity model from the multi-dimensional
   * model under its cube number, BGMD and BCM sync the app structure. A non-empty sync result is
   * an error message and is thrown.
   */
  public static void deployMultiDbLink(DynamicObject etlTaskInfo) {
    multiDsSrcParamCheck(etlTaskInfo);
    if (!srcIsOtherDataCenter(etlTaskInfo)) {
      String app = etlTaskInfo.getString("appsrc");
      if (isEmr(app)) {
        // 获取来源体系的编码
        String cubeNumber = getCubeNumSrc(etlTaskInfo);
        // 根据多维模型保存实体模型
        MainModelCreateServiceHelper.saveEntityModelByMdd(etlTaskInfo.getLong("datamodesrc_id"), cubeNumber);
      } else if (isBgmd(app) || isBcm(app)) {
        DynamicObject model = etlTaskInfo.getDynamicObject("modelsrc");
        // Only BGMD passes a biz model to the structure sync; BCM passes null.
        DynamicObject bizmodel = isBgmd(app) ? qryBizModelById(D.l(etlTaskInfo.getLong("bizmodelsrcid")), app) : null;
        Optional<String> result = DataModelSyncStructHelper.syncStruct(app, model, bizmodel, null, "", "");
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
    // An entity source whose business object is the bill entity.
    if (!isNewEntitySrc(etlTaskInfo)) {
      return false;
    }
    return BizObjectEnum.BILL_ENTITY.getValue().equals(etlTaskInfo.getString("bizobject"));
  }

  /**
   * 部署单据实体来源
   */
  public static void deployBillEntitySrc(DynamicObject etlTaskInfo) {
    // Copies the source data model's fields into an integration entity model and then updates the
    // data model from it. It throws when the task has no source data model or when saving the
    // entity model yields no id.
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
    // An entity source with any non-blank business object other than the bill entity.
    if (!isNewEntitySrc(etlTaskInfo)) {
      return false;
    }
    String bizObject = etlTaskInfo.getString("bizobject");
    return StringUtils.isNotBlank(bizObject) && !BizObjectEnum.BILL_ENTITY.getValue().equals(bizObject);
  }

  /**
   * 是否会计核算类业务对象来源
   */
  public static boolean isGlBizObjectSrc(DynamicObject etlTaskInfo) {
    // The same five business objects for which getBizObjectWebApiNumber returns a WebAPI, so every
    // source this accepts can be deployed by deployBizObjectSrc.
    if (!isNewEntitySrc(etlTaskInfo)) {
      return false;
    }
    String bizObject = etlTaskInfo.getString("bizobject");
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
    // Binds the WebAPI for the task's business object, replaces the API dependencies with that
    // single API under alias "api_query" and connector "$src", stores the generated query script
    // and saves the task. Unsupported business objects or a missing WebAPI throw before anything
    // changes.
    String bizObject = etlTaskInfo.getString("bizobject");
    String webApiNumber = getBizObjectWebApiNumber(bizObject);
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
    // Clearing first leaves exactly one dependency after each deployment.
    webApiDepends.clear();

    DynamicObject depends = webApiDepends.addNew();
    depends.set("depence_api", webApi);
    depends.set("depens_api_alias", "api_query");
    depends.set("depence_api_connector", "$src");

    // 生成脚本
    GenBizObjectScriptService genBizObjectScriptService = new GenBizObjectScriptService();
    etlTaskInfo.set("query_script_tag", genBizObjectScriptService.genScript(etlTaskInfo));

    SaveServiceHelper.save(new DynamicObject[]{etlTaskInfo});
  }

    /**
     * Every supported business object shares the same WebAPI number; any other value returns null,
     * which deployBizObjectSrc rejects.
     */
    private static String getBizObjectWebApiNumber(String bizObject) {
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

    /**
     * Deploys a multi-dimensional source as a WebAPI script: EMR extended models are rejected, the
     * query parameters are validated, parameter numbers and API parameter names are lower-cased in
     * place, and year, period and scenario names are passed to the script generator. The WebAPI is
     * loaded by a fixed id and bound as the single "api_query" dependency before the task is
     * saved.
     */
    public static void deployMultiDsSrc(DynamicObject etlTaskInfo) {
        Long modelId = etlTaskInfo.getLong("modelsrc.id");
        Long bizModelId = etlTaskInfo.getLong("bizmodelsrcid");
        if (AppTypeEnum.EMR.getAppNum().equals(etlTaskInfo.getString("appsrc"))) {
            if (!isMultiAndNotExtModel(modelId, bizModelId)) {
                throw new KDBizException(ResManager.loadKDString("暂不支持来源为管报拓展多维模型。", "EPDMETLTaskHelper_26", "epm-epml-business"));
            }
        }

        multiDsSrcParamCheck(etlTaskInfo);

        DynamicObjectCollection paramColl = etlTaskInfo.getDynamicObjectCollection("params");
        for (DynamicObject param : paramColl) {
            String paramField = param.getString("param_number").toLowerCase(Locale.ROOT);
            param.set("param_number", paramField);
        }

        DynamicObjectCollection apiParamColl = etlTaskInfo.getDynamicObjectCollection("api_param");
        for (DynamicObject param : apiParamColl) {
            String paramField = param.getString("param_field_name").toLowerCase(Locale.ROOT);
            param.set("param_field_name", paramField);
        }

        // These defaults are used when the link source is not this data center; a BGMD source uses
        // "budgetperiod" for both, as multiDsSrcParamCheck does. scenarioMember is never replaced
        // from the model.
        String yearMember = isBgmd(etlTaskInfo.getString("appsrc")) ? "budgetperiod" : "year";
        String periodMember = isBgmd(etlTaskInfo.getString("appsrc")) ? "budgetperiod" : "period";
        String scenarioMember = "scenario";

        DynamicObject linksrc = etlTaskInfo.getDynamicObject("linksrc");
        // Here the dimension lookup depends on the link being of type self, while
        // multiDsSrcParamCheck decides by the other-data-center flag.
        if (isSelf(linksrc)) {
            String app = etlTaskInfo.getString("appsrc");
            yearMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Year, true).get(0).toLowerCase(Locale.ROOT);
            periodMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Period, true).get(0).toLowerCase(Locale.ROOT);
        }

        // The task cannot be deployed without this WebAPI record.
        DynamicObject webApi = BusinessDataServiceHelper.loadSingle(2190744244187084800L, "isc_apic_webapi");
        if (webApi == null) {
            throw new KDBizException(ResManager.loadKDString("找不到对应WebAPI资源。", "EPDMETLTaskHelper_18", "epm-epml-business"));
        }

        etlTaskInfo.set("webapi", webApi);

        DynamicObjectCollection webApiDepends = etlTaskInfo.getDynamicObjectCollection("web_api_depends");
        webApiDepends.clear();
        DynamicObject depends = webApiDepends.addNew();
        depends.set("depence_api", webApi);
        depends.set("depens_api_alias", "api_query");
        depends.set("depence_api_connector", "$src");

        GenWebapiScriptService genWebapiScriptService = new GenWebapiScriptService();
        etlTaskInfo.set("query_script_tag", genWebapiScriptService.genScript(etlTaskInfo, yearMember, periodMember, scenarioMember));

        SaveServiceHelper.save(new DynamicObject[]{etlTaskInfo});
    }

    /**
     * Requires the API parameters, compared in lower case, to include the year and period members
     * (EMR and BGMD) or year, period, scenario and entity (BCM); other apps are not checked. For
     * BGMD both defaults are "budgetperiod", so one parameter satisfies both. A BCM task with
     * year, period and scenario but no entity parameter throws.
     */
    public static void multiDsSrcParamCheck(DynamicObject etlTaskInfo) {
        Map<String, DynamicObject> paramFieldMap = new HashMap<>(16);

        DynamicObjectCollection apiParamColl = etlTaskInfo.getDynamicObjectCollection("api_param");
        for (DynamicObject param : apiParamColl) {
            String paramField = param.getString("param_field_name").toLowerCase(Locale.ROOT);
            paramFieldMap.put(paramField, param);
        }

        String app = etlTaskInfo.getString("appsrc");
        String yearMember = isBgmd(app) ? "budgetperiod" : "year";
        String periodMember = isBgmd(app) ? "budgetperiod" : "period";
        String scenarioMember = "scenario";
        String entityMember = "entity";

        // In this data center the real year and period dimension numbers replace the defaults;
        // getDimMemberNum throws when either dimension is missing.
        if (!srcIsOtherDataCenter(etlTaskInfo)) {
            Long modelId = etlTaskInfo.getLong("modelsrc.id");
            Long bizModelId = etlTaskInfo.getLong("bizmodelsrcid");

            yearMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Year, true).get(0).toLowerCase(Locale.ROOT);
            periodMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Period, true).get(0).toLowerCase(Locale.ROOT);
        }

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


    /**
     * For MULTIDS and BCMEXT targets only: the source default settings are hidden for an EMR
     * target or a CM target with an extended model. Otherwise they are hidden when the mapping
     * view is changed and the page cache's "mid_table_view" value is null or true, and shown in
     * every other case.
     */
    public static void srcDefaultSettingVisible(IFormView view, IDataModel model) {
        if (isMultiDsTarget(model)) {
            String app = D.s(model.getValue("apptar"));
            Object extmodeltar_basedata = view.getModel().getValue("extmodeltar_basedata");

            if (AppTypeEnum.EMR.getAppNum().equals(app)
                    || (AppTypeEnum.CM.getAppNum().equals(app) && extmodeltar_basedata != null)) {
                view.setVisible(false, new String[]{"srcdefaultsetting"});
            } else {
                boolean changeMappingViewBoolean = D.x(model.getValue("ischangeview"));
                String midTableViewCache = D.s(view.getPageCache().get("mid_table_view"));
                boolean changeMidTableView = D.x(midTableViewCache);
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
        // Maps each target field name to its dimension type. For an EMR target whose biz model is
        // extended, fmoney is set to NORMAL, so changeMappedTypeOneRow does not mark it MEASURE
        // and enableTarColumn does not lock its member map. Objects other than a form model or
        // entity give an empty map.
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
            return new HashMap<>(16);
        }
        Map<String, String> mdDimTypeMap = new HashMap<>(16);
        tarFields.forEach(tar -> mdDimTypeMap.put(tar.getString("field_name_tar"), tar.getString("mddimtype")));

        // 目标应用为管报
        if (AppTypeEnum.EMR.getAppNum().equalsIgnoreCase(appTar)) {
            DynamicObject bizModel = qryBizModelById(bizModelId, AppTypeEnum.EMR.getAppNum());
            // 扩展多维模型将fmoney字段的维度类型设为1
            if (bizModel != null && bizModel.getBoolean("isextmulti") && mdDimTypeMap.containsKey("fmoney")) {
                mdDimTypeMap.put("fmoney", MDDimTypeEnum.NORMAL.getType());
            }
        }

        return mdDimTypeMap;
    }

    /**
     * 获取多维模型指定维度类型的成员编码，emptyException为true时结果为空则抛出异常
     */
    public static List<String> getDimMemberNum(Long modelId, Long bizModelId, String app, DimTypeEnum type, boolean emptyException) {
        // With emptyException set, a model without the requested dimension type throws with the
        // localized dimension name; otherwise an empty or null list is returned as is.
        List<String> memberNumList = DIIntegrationUtil.getDimenNumberByType(modelId, bizModelId, app, type);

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
        // Returns null when the emr_bizmodel entity is not present or the id is 0. EMR ids are
        // read from emr_bizmodel, BGMD from eb_dataset, CM through the app service, and other apps
        // give null. The thread cache key is the entity name plus the id, without appNum.
        if (!IDataModelUtils.entryExists(entityName) || bizModelId == 0L) {
            return null;
        }
        return (DynamicObject) ThreadCache.get(entityName + bizModelId,
                () -> {
                    if (AppTypeEnum.EMR.getAppNum().equals(appNum)) {
                        QFilter filter = new QFilter("id", "=", bizModelId);
                        return QueryServiceHelper.queryOne(entityName, "id,number,name,cubenumber,isextmulti,type", new QFilter[]{filter});
                    } else if (AppTypeEnum.BGMD.getAppNum().equals(appNum)) {
                        return getEbBizModel(bizModelId);
                    } else if (AppTypeEnum.CM.getAppNum().equals(appNum)) {
                        return (DynamicObject) getBcmBizModel(bizModelId);
                    }
                    return null;
                }
        );
    }

    /**
     * Wraps a CM extended model's number and name in a new, unsaved eb_dataset object so callers
     * can read it like a BGMD dataset; a failed service call throws with its message.
     */
    protected static <T> T getBcmBizModel(Long bizModelId) {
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

    /**
     * Returns a filter for the resource data models of type data structure under the chosen app
     * and model. With no app, model id 0 or no data models, the filter is id = 0, which keeps the
     * F7 list empty rather than unfiltered.
     */
    public static QFilter getModelQFilter(IDataModel model, String appField, String modelIdField) {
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
        return new QFilter("id", "in", dmIdMap.values());
    }


    /**
     * Filters resource models of type data structure in the app's catalog, for sources from
     * another data center; an empty app gives the id = 0 filter.
     */
    public static QFilter getDataModelQFilterOtherCenter(IDataModel model) {
        QFilter emptyFilter = new QFilter("id", "=", 0L);

        String app = D.s(model.getValue("appsrc"));
        if (StringUtils.isEmpty(app)) {
            return emptyFilter;
        }

        String catalog = DataModelSyncStructHelper.getCatalogByApp(app);

        // 筛选出该应用目录下类型为数据结构的资源
        QFilter qFilter = new QFilter("catalog", "=", D.l(catalog));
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
        // Sets the biz model id from the multi-dimensional extension of the data model mapped from
        // mainId. An empty mapping sets 0; a mapping whose extension is not found leaves the
        // current value.
        Long mainId = D.l(model.getValue(dataModelIdField));
        if (mainId == 0L) {
            model.setValue(bizModelIdField, 0L);
        }
        //通过模型mainId查询对应的mainId
        Map<Long, Long> dmIdMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainId));
        if (dmIdMap.isEmpty()) {
            model.setValue(bizModelIdField, 0L);
        } else if (dmIdMap.containsKey(mainId)) {
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(dmIdMap.get(mainId));
            if (mdModel != null) {
                model.setValue(bizModelIdField, mdModel.getBusModelId());
            }
        }
    }


    /**
     * Uses the same three-way test as isNeedGenMidTable: tasks written through an intermediate
     * table read the intermediate model, all others the target model.
     */
    public static DynamicObject getTargetDataModel(DynamicObject etlTaskInfo) {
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
        // Default app list for the combo box: EMR, CM and RPT, filtered by the member-map helper's
        // validation.
        return initAppComboItem(Lists.newArrayList(AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.RPT));
    }

    /**
     * 获取经校验的应用类型下拉项
     */
    public static List<ComboItem> initAppComboItem(List<AppTypeEnum> appTypeEnums) {
        // Each app that passes validation becomes a combo item with its localized description as
        // label and app number as value, in the validated order.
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

    /**
     * Returns apptar or appsrc from a form model or entity, or null for any other object.
     */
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

    /**
     * BGMD is recognized through the member-map helper's isEb check.
     */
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

        // Cancelling the F7 event stops the picker from opening when the prerequisite base data is
        // empty.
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


    /**
     * Returns the biz model number for the source: for a self link the eb_dataset number of
     * bizmodelsrcid, otherwise the bizmodelnum of the full multi-dimensional data source record.
     * It returns "" when nothing is found.
     */
    public static String getBizModelNumber(DynamicObject etlTaskInfo) {
        DynamicObject linkSrc = etlTaskInfo.getDynamicObject("linksrc");
        String bizModelNumber = "";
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

    /**
     * Despite the name, returns the eb_dataset object whose id is in the given field, not its
     * number.
     */
    public static DynamicObject getBizModelNumber(DynamicObject etlTaskInfo, String bizmodelField) {
        return getEbBizModel(etlTaskInfo.getLong(bizmodelField));
    }

    /**
     * Null or empty ids return null without a query.
     */
    public static DynamicObject getEbBizModel(Long bizmodelid) {
        if (IDUtils.isNull(bizmodelid)) {
            return null;
        }
        return QueryServiceHelper.queryOne("eb_dataset", "id,number,name", new QFilter("id", "=", bizmodelid).toArray());
    }

	/**
	 * 获取目标表的系统主键字段
	 */
	public static String getSysPKField(DynamicObject etlTaskInfo) {
		// Returns the system primary key column of the table the task writes to: the intermediate
		// table on the intermediate link when one is used, otherwise the target data model's table
		// on the target link. Self and CURRENTDB links use the EPDM route's own data source; other
		// links open a data source from the link record.
		DynamicObject dblinkTar;
		String tableTar;
		if (isMultiDsTarget(etlTaskInfo) || hasMemberMap(etlTaskInfo) || isEntriesTarget(etlTaskInfo)) {
			dblinkTar = getMidTableDbLink();
			tableTar = "t_" + getMultiDsMidTable(etlTaskInfo);
		} else {
			QFilter dblinkFilter = new QFilter("id", "=", etlTaskInfo.getLong("linktar_id"));
			dblinkTar = BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter[] { dblinkFilter });
			tableTar = DataModelPresetHelper.getTableByDatamodel(etlTaskInfo.getDynamicObject("datamodetar")).p1;
		}

		AbsDataSource dataSource;
		String dbtype = dblinkTar.getString("database_type");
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
		// Joins the numbers of the given task variables with "," in the order of pkList; ids
		// without a variable are skipped, and a repeated id repeats its number. Ids [3, 1] with
		// numbers "c" and "a" give "c,a".
		if (pkList.isEmpty()) {
			return "";
		}
		DynamicObjectCollection varColl = QueryServiceHelper.query("epdm_etl_task_var", "id,number,value_fixed",
				new QFilter[] { new QFilter("id", "in", pkList.toArray()) });
		StringJoiner values = new StringJoiner(",");
		for (Object pk : pkList) {
			for (DynamicObject varObj : varColl) {
				if (varObj.getLong("id") == D.l(pk)) {
					values.add(varObj.getString("number"));
				}
			}
		}
		return values.toString();
	}

	/**
	 * Builds a variable placeholder from a filter row: column "org.number" with a compare type
	 * resolving to CompareTypeEnum.IN gives "<%org_number_in%>".
	 */
	public static String getVarString(DynamicObject filterRowObj) {
		String value = getParamNumber(filterRowObj.getString("filter_column"), filterRowObj.getString("filter_compare"));
		value = "<%" + value + "%>";
		return value;
	}

	public static String getParamNumber(String filterColumn, String filterCompare) {
		CompareTypeEnum compareType = CompareTypeEnum.get(filterCompare);
		// The compare code must resolve to an enum constant for name() to work.
		String value = (filterColumn + "_" + compareType.name()).toLowerCase(Locale.ROOT);
		if (!StringUtils.isEmpty(value)) {
			value = value.replace(".", "_");
		}
		return value;
	}

	/**
	 * Clears both the fixed value and the selected variables so a filter row switches cleanly
	 * between value modes.
	 */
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

	/**
	 * Same check as above, also showing the message as a tip when a field is missing.
	 */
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
		// Shows the replace-import option only for a BCM target with a MULTIDS or BCMEXT target
		// type, or an EMR or BGMD target with a MULTIDS target type (&& binds before ||). Items
		// are rebuilt with a visibility flag rather than removed; if the current value becomes
		// hidden, the first visible value is selected.
		ComboEdit comboEdit = view.getControl("importmode");
		List<ValueMapItem> oldComboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
		List<ComboItem> comboItems = new ArrayList<>(oldComboItems.size());
		String oldValue = (String) view.getModel().getValue("importmode");
		Set<String> newValues = new LinkedHashSet<>(16);
		boolean showReplaceModel = isBcm(apptar) && isMultiDsTarget(view.getModel())
				|| (isEmr(apptar) || isBgmd(apptar)) && isMultiDsTar(view.getModel());
		for (ValueMapItem item : oldComboItems) {
			boolean visible = !ISImpModeEnum.REPLACEIMPORT.getCode().equals(item.getValue()) || showReplaceModel;
			if (visible) {
				newValues.add(item.getValue());
			}
			comboItems.add(new ComboItem(null, item.getName(), item.getValue(), visible));
		}
		comboEdit.setComboItems(comboItems);
		// 原值不可见时切换为第一个可见选项
		if (!newValues.contains(oldValue) && !newValues.isEmpty()) {
			view.getModel().setValue("importmode", newValues.iterator().next());
		}
	}

	/**
	 * Maps variable numbers to ids; numbers without a variable are absent and duplicates keep the
	 * first id.
	 */
	public static Map<String, Long> queryTaskVarIdByNumber(Collection<String> numbers) {
		DynamicObjectCollection list = QueryServiceHelper.query("epdm_etl_task_var", "id,number",
				new QFilter("number", "in", numbers.toArray()).toArray());
		return list.stream()
				.collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id"), (o1, o2) -> o1));
	}

	/**
	 * True when any mapping row uses a member map; if rows exist but none does, the isaggr flag
	 * decides. A task without mapping rows returns false even when isaggr is set.
	 */
	public static boolean hasMemberMap(Object etlTaskInfo) {
		DynamicObjectCollection mapping_entries = null;
		if (etlTaskInfo instanceof DynamicObject) {
			mapping_entries = ((DynamicObject) etlTaskInfo).getDynamicObjectCollection("mapping_entries");
		} else if (etlTaskInfo instanceof IDataModel) {
			mapping_entries = ((IDataModel) etlTaskInfo).getEntryEntity("mapping_entries");
		}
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


	/**
	 * True only for sources whose data model is an entity and for which the entity-to-script
	 * service reports that conversion is needed.
	 */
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
		// Looks up the source data model's type and compares it with DataEntity; a missing id or
		// model gives false, as does any object other than an entity or form model.
		Object dataModelSrcId = null;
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

		// "modifytime" passes, while a path such as "entry.modifytime" is rejected because it
		// names a sub-property.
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
		// Rebuilds the target fields from the target model's entry-model fields: a fid row of type
		// long first, then one row per field with its dimension type taken from the field label. A
		// missing model record or an empty field list is reported as success with an empty entry;
		// a service error is logged and reported as a failure.
		if (model.getValue("modeltar") == null) {
			view.showTipNotification(
					ResManager.loadKDString("请填写体系信息。", "EPDMETLTaskHelper_12", "epm-epml-business", new Object[0]));
			return;
		}
		String entity = "tar_fields";
		String tarAppNumber = D.s(model.getValue("apptar"));
		model.deleteEntryData(entity);
		QFilter qfmodel = new QFilter("id", "=", IDataModelUtils.getModelValue("modeltar", model, "id"));
		DynamicObject result = QueryServiceHelper.queryOne("epbs_model", "id, number, shownumber", qfmodel.toArray());
		if (result == null) {
			view.showSuccessNotification(
					ResManager.loadKDString("同步成功。", "EPDMETLTaskHelper_29", "epm-epml-business", new Object[0]));
			return;
		}
		MDModel mdModel = new MDModel(tarAppNumber, result.getLong("id"), result.getString("showNumber"), 0L, "");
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

		// The fid row is inserted at index 0 and the batch rows are appended after it, which is
		// why the loop below starts at index 1.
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
		// Lists the input parameters a run needs: the task's parameters, minus those bound to
		// variable base data unless the task runs a script query, plus one multi-valued parameter
		// per filter with variables, named column plus "_in". A task without parameter rows
		// returns an empty list even when filters have variables.
		DynamicObjectCollection inputPrams = new DynamicObjectCollection();

		DynamicObjectCollection params = taskInfo.getDynamicObjectCollection("params");
		// 对应的参数为空，说明没有进行过转换，可以直接跳过
		if (params.isEmpty()) {
			return inputPrams;
		}

		// 执行脚本查询类型时，则不考虑多值的问题
		for (DynamicObject param : params) {
			DynamicObject varBaseData = param.getDynamicObject("param_var_basedata");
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

			// Filter-derived parameters are new objects of the parameter entry type with value "1"
			// and ismultiple 1; they are not added to the task, while the parameter rows above are
			// returned as the same instances.
			DynamicObject input = new DynamicObject(params.getDynamicObjectType());
			input.set("param_number", filter.getString("filter_column") + "_in");
			input.set("param_name", filter.getString("filter_label"));
			input.set("param_type", filter.getString("filter_type"));
			input.set("param_value", "1");
			input.set("ismultiple", 1);
			inputPrams.add(input);
		}

		return inputPrams;
	}


	/**
	 * 是否是目标端-自定义-是EMR
	 */
	public static boolean isEmrRelationTarget(DynamicObject etlTaskInfo) {
		// True when the target type is OTHER and the target data model's main model belongs to the
		// EMR app; the answer is cached in the thread per target data model id.
		String tarType = etlTaskInfo.getString("tartype");
		if (!ETLTargetTypeEnum.OTHER.getNumber()
				.equals(tarType)) {
			return false;
		}
		Long dataModelTarId = etlTaskInfo.getLong("datamodetar_id");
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


	/**
	 * Source-side counterpart for table sources, cached per source data model id.
	 */
	public static boolean isEmrRelationSrc(DynamicObject etlTaskInfo) {
		String sourceType = etlTaskInfo.getString("sourcetype");
		if (!"table".equals(sourceType)) {
			return false;
		}
		Long dataModelId = etlTaskInfo.getLong("datamodesrc_id");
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

	/**
	 * Opens the voucher collection page modally in add-new mode; the custom parameter "tartype"
	 * carries the target data model id, and the close callback goes to the given plugin and key.
	 */
	public static void openEtlCollectionPage(AbstractListPlugin plugin, Long tarDataModelId, String caption, String callback) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("epdm_vouchercollection");
		showParameter.setCaption(caption);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.setCustomParam("tartype", tarDataModelId);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, callback));
		plugin.getView().showForm(showParameter);

	}


	/**
	 * 查询任务结构维度对应参数维度ID
	 */
	public static Long qryTaskStructParamId(String etlTaskNumber) {
		// Returns the id of the data model numbered task number plus "_param"; that model must
		// exist.
		QFilter filter = new QFilter("number", "=", etlTaskNumber + "_param");
		DynamicObject model = QueryServiceHelper.queryOne("epdm_dm",
				"id", new QFilter[] { filter });
		return model.getLong("id");
	}


	/**
	 * Stores the clear-range rows chosen in the dialog twice: as display text
	 * "name[compare,value]" joined with ";", for example "Org[in,A,B]", and as a JSON list of
	 * TableDataClearRange in clearrangevalue for later processing.
	 */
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
			joiner.add(String.format("%s[%s,%s]", range.getName(), range.getCompareType(), range.getValue()));
		}

		String value = JSONUtils.toString(rangeList);

		iDataModel.setValue("clearrange", joiner.toString());
		iDataModel.setValue("clearrangevalue", value);
	}


	/**
	 * Stores an EMR clear range built from the dialog rows. Every dimension that comes from a
	 * domain must have a scope, otherwise an IgnoreCatch error lists the missing dimension names;
	 * nothing is set when the data model has no multi-dimensional extension or biz model. For the
	 * "clearrange_emr_olap" callback the display text is also copied to otherdim, cut to 30
	 * characters plus "...".
	 */
	public static void closedCallBackForEMRRangeSelect(IDataModel iDataModel, DynamicObjectCollection collection, String callBackKey) {
		boolean isOlap = "clearrange_emr_olap".equals(callBackKey);
		MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel(
				(Long) IDataModelUtils.getModelValue("datamodetar", iDataModel, "id"));
		if (mdModel == null) {
			return;
		}

		List<RuleScopeDim> scopes = createFromDoc(collection);

		EpbsModelCache modelCache = ModelCacheHelper.get(mdModel.getModelId());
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
			// Removing each chosen dimension leaves only the domain dimensions still without a
			// scope.
			doMainDimMap.remove(scope.getNumber());
		}

		if (!doMainDimMap.isEmpty()) {
			throw new KDBizException(new ErrorCode("IgnoreCatch", ResManager.loadKDString("请选择%s维度的成员。",
					"EPDMETLTaskHelper_32", "epm-epml-business", doMainDimMap.values().toString())));
		}

		String showName = convertRuleScopeDimToShowValue(scopes);
		String value = JSONUtils.toString(scopes);

		if (isOlap) {
			iDataModel.setValue("otherdim", showName != null && showName.length() > 30 ? showName.substring(0, 30) + "..." : showName);
		}
		iDataModel.setValue("clearrange", showName);
		iDataModel.setValue("clearrangevalue", value);
	}

    /**
     * 弹窗选择完成后回调事件 给清理数据范围赋值
     */
    public static void closedCallBackForEbRangeSelect(IFormView view, String valueStr) {
        // Builds a short display from the range items' show strings, each followed by ","; once
        // the text passes 30 characters it is cut to 30 and "..." is appended. Items "A01.all" and
        // "B02.all" give "A01.all,B02.all". An EMR-related target shows it in clearrange, others
        // in otherdim, and clearrangevalue always gets the raw string.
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
                if (sb.length() > 30) {
                    sb.setLength(30);
                    sb.append("...");
                    break;
                }
            }
            // Only a trailing comma is removed; a truncated text ends with "..." and is left as
            // is.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
                sb.setLength(sb.length() - 1);
            }
            if (isEmrRelationTarget(view.getModel().getDataEntity())) {
                iDataModel.setValue("clearrange", sb.toString());
            } else {
                iDataModel.setValue("otherdim", sb.toString());
            }
            iDataModel.setValue("clearrangevalue", valueStr);
        }
    }

    /**
     * 打开清理数据设置界面
     */
    public static void openClearDataPage(IFormView view, IFormPlugin plugin) {
        // Opens the range dialog for clearing target data: EMR and EMR-related targets build the
        // parameter from the data model's extension, BGMD and BCM from model and dataset. The
        // callback key is "clearrange_" plus the app number, and the task's parameter numbers and
        // names are passed for reference. Other apps, or a missing model, open nothing.
        IDataModel model = view.getModel();
        FieldRangeFormParam fieldRangeFormParam = null;
        String targetAppNumber = (String) model.getValue("apptar");
        if (isEmr(targetAppNumber) || isEmrRelationTarget(model.getDataEntity())) {//模型管理(emr数据模型)
            fieldRangeFormParam = buildClearDataPageParam4Emr(view);
        } else if (isBgmd(targetAppNumber) || isBcm(targetAppNumber)) {//业务模型(基础模型 或者 通用模型)
            fieldRangeFormParam = buildClearDataPageParam4EbOrBcm(model, targetAppNumber);
        }
        if (fieldRangeFormParam != null) {
            fieldRangeFormParam.setCloseCallbackKey("clearrange_" + fieldRangeFormParam.getAppNumber());
            // 过滤后的参数
            DynamicObjectCollection params = model.getEntryEntity("params");
            // 参数编码
            List<String> paramNumbers = new ArrayList<>(16);
            // 参数名称
            Map<String, String> paramNames = new HashMap<>(16);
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
        openFieldRangeSettingForm(fieldRangeFormParam, view, plugin);
    }

    /**
     * The parameter travels to the dialog as JSON in the "RangeFormParam" custom parameter;
     * nothing opens when any argument is null.
     */
    public static void openFieldRangeSettingForm(FieldRangeFormParam rangeFormParam, IFormView view, IFormPlugin plugin) {
        if (rangeFormParam == null || view == null || plugin == null) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epdm_fieldvalrange");
        formShowParameter.setCustomParam("RangeFormParam", SerializationUtils.toJsonString(rangeFormParam));
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, rangeFormParam.getCloseCallbackKey()));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }

    /**
     * Without a target data model a tip is shown and null returned; a model without a
     * multi-dimensional extension also gives null.
     */
    private static FieldRangeFormParam buildClearDataPageParam4Emr(IFormView formView) {
        IDataModel model = formView.getModel();
        FieldRangeFormParam fieldRangeFormParam = null;
        Long dataModelId = (Long) IDataModelUtils.getModelValue("datamodetar", model, "id");
        if (IDUtils.isEmptyLong(dataModelId)) {
            formView.showTipNotification(ResManager.loadKDString("请先选择数据模型。", "EtlTaskFormPlugin_39", "epm-epml-formplugin"));
        } else {
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel(dataModelId);
            if (mdModel != null) {
                fieldRangeFormParam = buildClearDataPageParam(model, AppTypeEnum.EMR.getAppNum(), mdModel.getModelId(), mdModel.getBusModelId());
            }
        }
        return fieldRangeFormParam;
    }


    /**
     * Combines the saved range items with the biz model's dimensions: saved items stay first and
     * every dimension not yet present is appended unselected, NORMAL as a dimension and EXDEND as
     * a field, while other dimension types are skipped. Returns null when an argument, model cache
     * or biz model is missing.
     */
    private static FieldRangeFormParam buildClearDataPageParam(IDataModel model, String appNumber, Long modelId, Long bizModelId) {
        FieldRangeFormParam fieldRangeFormParam = null;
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
                for (IBaseBizModelDim dim : dimCollection) {
                    if (!oldItemKeySet.contains(dim.getNumber())) {
                        MDDimTypeEnum mdDimType = dim.getMdDimType();
                        if (mdDimType == MDDimTypeEnum.NORMAL) {
                            oldItemList.add(new Dimension(dim.getNumber(), dim.getNameString(), Boolean.FALSE));
                        } else if (mdDimType == MDDimTypeEnum.EXDEND) {
                            oldItemList.add(new kd.epm.epdm.business.fieldrange.Field(dim.getNumber(), dim.getNameString(), Boolean.FALSE));
                        }
                    }
                }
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
        if (itemList == null) {
            itemList = new ArrayList<>(16);
        }
        return itemList;
    }


    /**
     * Converts the older EMR range JSON, a list of RuleScopeDim, into items: EXDEND dimensions
     * become fields whose ranges take the member name as value and the member number as scope,
     * NORMAL dimensions become dimensions with member id, number, name, scope and type. Dimensions
     * unknown to the biz model are dropped; any exception makes the whole result null.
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
                                item = new kd.epm.epdm.business.fieldrange.Field(bizModelDim.getNumber(), bizModelDim.getNameString(), Boolean.FALSE);
                                if (CollectionUtils.isNotEmpty(members)) {
                                    for (RuleMember member : members) {
                                        FieldRange fieldRange = new FieldRange();
                                        fieldRange.setValueStr(member.getName());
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


    /**
     * BGMD and BCM read the dataset key plus "_id", and EMR reads the data model key plus "_id"
     * and resolves it through the model extension; a null key reads "id" itself. Other apps, or
     * objects that are neither entity nor form model, return null.
     */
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
                bizModelId = object.getLong(datasetKey == null ? "id" : (datasetKey + "_id"));
            } else if (isEmr(appNumber)) {
                Long dataModelId = object.getLong(dataModelKey == null ? "id" : (dataModelKey + "_id"));
                bizModelId = getEmrBizModelId(dataModelId);
            }
        }
        return bizModelId;
    }

    /**
     * Returns 0, not null, when the id is empty or the data model has no extension.
     */
    public static Long getEmrBizModelId(Long dataModelId) {
        Long bizModelId = 0L;
        if (IDUtils.isNotEmptyLong(dataModelId)) {
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel(dataModelId);
            if (mdModel != null) {
                bizModelId = mdModel.getBusModelId();
            }
        }
        return bizModelId;
    }

    /**
     * The biz model here is the selected dataset base data, not the bizmodeltarid field.
     */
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
        // Turns dialog rows into rule scopes keyed by row id, in first-seen order. A dimension
        // rule is taken from memberstr when both memberstr and members text are filled and it has
        // members or excepts; its number is the row's dimnumber. A fieldstr rule then replaces
        // members and excepts with the row's own number. Rows that qualify for neither are left
        // out.
        List<RuleScopeDim> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(collection)) {
            return result;
        }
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
                if(dim==null){
                    // A memberstr that does not parse skips the whole row, including its fieldstr.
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
            String fieldStr = obj.getString(ColFieldStr);
            if(StringUtils.isNotBlank(fieldStr)){
                RuleScopeDim fieldDim = JSONUtils.parse(fieldStr, RuleScopeDim.class);
                //数据集附加-灵活字段 将规则设置给 scopeDim
                scopeDim.setMembers(fieldDim.getMembers());
                scopeDim.setExcepts(fieldDim.getExcepts());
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
        // Renders each scope as "name[members,excepts]" and joins non-empty ones with ","; members
        // with text "Org1" and an except with text "Org2" under "Entity" give "Entity[Org1,Org2]".
        // Returns null for no scopes.
        if(CollectionUtils.isEmpty(scopes)) {
            return null;
        }
        return scopes.stream().map(e -> {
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
            return String.format(FORMATE_STR,e.getName(),result);
        }).filter(e-> StringUtils.isNotBlank(e)).collect(Collectors.joining(","));
    }
    /**
     * Renders members as a comma-joined list. Flexible-field members (null type or FIELD) use
     * their text, else their range through OPER_MAP. Dimension members use their text, else member
     * name plus "." plus range name, wrapped in the localized removal template when isExcept is
     * set.
     */
    public static String getMemberStr(EpbsMemberCache epbsMemberCache ,List<RuleMember> members,boolean isExcept) {
        if(CollectionUtils.isEmpty(members)) {
            return "";
        }
        return members.stream().map(k->{
            String itemName = "";
            if(k.getType() == null || ScopeMemberTypeEnum.FIELD.getType().equals(k.getType())){
                //灵活字段
                if (StringUtils.isNotEmpty(k.getText())) {
                    itemName = k.getText();
                }else if (StringUtils.isNotEmpty(k.getRange())) {
                    itemName =  String.format(OPER_MAP.getOrDefault(k.getNumber(),"%s"),k.getRange());
                }
            }else {
                //维度自定义
                if (StringUtils.isNotEmpty(k.getText())) {
                    itemName =  k.getText();
                }else {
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

    /**
     * Without a member cache the rule member's name is used, falling back to its range when the
     * name is blank; with a cache the cached member's name is preferred when the id is found.
     */
    private static String getRuleMemberName(EpbsMemberCache epbsMemberCache,RuleMember ruleMember){
        if(ruleMember==null) return "";
        if(epbsMemberCache==null){
            return StringUtils.isBlank(ruleMember.getName())?ruleMember.getRange():ruleMember.getName();
        }

        MemberBean member = epbsMemberCache.getMember(LongUtil.toLong(ruleMember.getId()));
        return member==null ?ruleMember.getName(): member.getNameString();
    }

    /**
     * 是否需要清空单据
     */
    public static boolean isNeedClearTableData(DynamicObject taskInfo) {
        //勾选数据清空，清理条件不为空，目标模型类型为epdm，才进行清理单据
        if (taskInfo.getBoolean("preclear") && !StringUtils.isEmpty(taskInfo.getString("clearrangevalue"))) {
            // Clearing needs preclear checked and a stored clear range; the target data model is
            // then excluded only when its extension belongs to an app other than "epdm", so a
            // model without an extension still counts as clearable.
            Long mainModelId = taskInfo.getLong("datamodetar_id");
            Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainModelId));
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(idMap.get(mainModelId));
            if(mdModel != null && !mdModel.getApp().equals("epdm")) {
               return false;
            }
            return true;
        }
        return  false;
    }

    /**
     * A multi-dimensional source read directly through a KD_OLAP link rather than through a
     * script.
     */
    public static boolean isMultiDsSrcAndDataQuery(DynamicObject taskInfo) {
        return isMultiDsSrc(taskInfo) && isMultiDbLink(taskInfo.getDynamicObject("linksrc"));
    }

    /**
     * Script-based tasks: webapi sources, multi-dimensional sources on links other than KD_OLAP,
     * and GL business-object sources; getEtlInputParam keeps variable-bound parameters only for
     * these.
     */
    public static boolean isScriptQuery(DynamicObject taskInfo){
        return "webapi".equals(taskInfo.getString("sourcetype")) ||
        (isMultiDsSrc(taskInfo) && !isMultiDbLink(taskInfo.getDynamicObject("linksrc"))) ||
                isGlBizObjectSrc(taskInfo);
    }


    /**
     * 获取取数ETL中的度量字段的id集合
     */
    public static Set<Long> getScopeExpressIds(Long modelId, Long bizModelId) {
        // Collects the ids of the metric fields of a biz model, an empty set when the biz model is
        // not found; every dimension is read as a BizModelFieldBean.
        EpbsModelCache modelCache = ModelCacheHelper.get(modelId);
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

    /**
     * Stores the intermediate-to-source name map as JSON in the task's single epdm_etl_task_mid
     * record, creating it on first use and overwriting srcfields afterwards; an empty map writes
     * nothing.
     */
    public static void saveMidToSrcFieldMapping(DynamicObject task, Map<String, String> midToSrcFieldMap) {
        if (MapUtils.isNotEmpty(midToSrcFieldMap)) {
            Long taskId = task.getLong("id");
            DynamicObject midDyn = BusinessDataServiceHelper.loadSingle("epdm_etl_task_mid", new QFilter("task", "=", taskId).toArray());
            if (null == midDyn) {
                midDyn = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task_mid");
                midDyn.set("task", taskId);
            }
            midDyn.set("srcfields", JSONUtils.toJson(midToSrcFieldMap));
            SaveServiceHelper.save(new DynamicObject[]{midDyn});
        }
    }

    /**
     * Returns an immutable empty map when the task has no stored mapping.
     */
    public static Map<String, String> getMidToSrcFieldMap(Long taskId) {
        DynamicObject midDyn = BusinessDataServiceHelper.loadSingle("epdm_etl_task_mid", new QFilter("task", "=", taskId).toArray());
        if (null != midDyn) {
            return JSONUtils.parse(midDyn.getString("srcfields"), Map.class);
        }
        return Collections.emptyMap();
    }

    /**
     * Lower-cases the resolved intermediate name with the root locale so comparisons do not depend
     * on the server locale.
     */
    public static String getMidTableFieldNameLowerCase(Long taskId, String fieldName) {
        String midFieldName = getMidTableFieldName(taskId, fieldName);
        if (StringUtils.isNotEmpty(midFieldName)) {
            midFieldName = midFieldName.toLowerCase(Locale.ROOT);
        }
        return midFieldName;
    }

    /**
     * 从缓存中获取table源表，防止同一个线程中会多次执行
     *
     * @param taskId
     * @param fieldName
     * @return
     */
    public static String getMidTableFieldName(Long taskId, String fieldName) {
        // Finds the intermediate column whose recorded source name equals fieldName ignoring case;
        // with mapping {"forg_number": "org.number"}, "ORG.NUMBER" gives "forg_number". Unmapped
        // names are formatted again, which may advance the thread's shortening counter. The
        // mapping is cached per task for the thread, so a mapping saved later in the same thread
        // is not seen.
        Map<String, String> fieldMap = (Map<String, String>) ThreadCache.get("EPDMETLTaskHelper_getMidTableFieldName_" + taskId, () -> getMidToSrcFieldMap(taskId));
        if (fieldMap != null && !fieldMap.isEmpty()) {
            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(fieldName)) {
                    return entry.getKey();
                }
            }
            return formatMidTableFieldName(fieldName);
        }
        return formatMidTableFieldName(fieldName);
    }

    /**
     * The dimension number serves as both number and name of the temporary dimension; the selected
     * values are preset before the F7 opens.
     */
    public static void openDimMemberF7(AbstractFormPlugin formPlugin, DimF7Param f7Param) {
        if (formPlugin == null || f7Param == null) {
            return;
        }
        Dimension dimension = new Dimension(f7Param.getDimNumber(), f7Param.getDimNumber(), f7Param.isMustInput());
        dimension.setValList(f7Param.getSelectedValues());
        dimension.openF7(f7Param, formPlugin);
    }

    /**
     * For an entity source model, renames keys from intermediate column names to source field
     * names using the saved mapping; keys without a mapping stay, and other models return the
     * input unchanged.
     */
    public static Map<String, Set<Object>> dealByEntityTarFields(DynamicObject modelEpm, Long taskId, Map<String, Set<Object>> tarFields) {
        if (EtlDataViewHelper.isEntity(modelEpm) && null != tarFields) {
            Map<String, String> midToSrcFieldMap = EPDMETLTaskHelper.getMidToSrcFieldMap(taskId);
            if (null != midToSrcFieldMap && MapUtils.isNotEmpty(midToSrcFieldMap)) {
                Map<String, Set<Object>> newTarFields = new HashMap<>();
                for (Map.Entry<String, Set<Object>> entry : tarFields.entrySet()) {
                    String newKey = midToSrcFieldMap.get(entry.getKey());
                    newTarFields.put(kd.epm.epdm.business.di.util.StringUtils.isNotEmpty(newKey) ? newKey : entry.getKey(), entry.getValue());
                }
                return newTarFields;
            }
        }
        return tarFields;
    }

    /**
     * Opens the trace page for one target data row. Only table and entity sources whose model is
     * not a DataView are allowed. Without member maps, each target value is traced back through
     * direct mappings, so data {"fentity": "A01"} with fentity mapped from "org" gives {"org":
     * {"A01"}}; with member maps, the source values come from the integration run's staging data.
     */
    public static void datatracePage(IFormView formView, String collecttask, String batchno, Map<String, Object> data) {
        DynamicObject taskDyn = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(collecttask), "epdm_etl_task");
        DynamicObject srcDyn = BusinessDataServiceHelper.loadSingle("epdm_dm", new QFilter("id", "=", taskDyn.getLong("datamodesrc_id")).toArray());
        String sourcetype = taskDyn.getString("sourcetype");
        String srcType = null != srcDyn ? srcDyn.getString("type.number") : "";
        // Reads as (not table and not entity) or DataView, so a DataView model is rejected even
        // for table sources.
        if (!"table".equals(sourcetype) && !"entity".equals(sourcetype) || ResourceTypeEnum.DataView.getNumber().equals(srcType)) {
            throw new KDBizException(String.format(ResManager.loadKDString("采集任务来源类型不为“表/实体”，无法进行联查。", "EPDMETLTaskHelper_34", "epm-epml-business", new Object[0]), collecttask));
        }
        String srcDatamodelNumber = null != srcDyn ? srcDyn.getString("number") : "";
        String linksrc = null != taskDyn.get("linksrc") ? taskDyn.getString("linksrc.number") : null;
        DynamicObjectCollection mappingEntries = taskDyn.getDynamicObjectCollection("mapping_entries");
        /**直接映射，根据目标列找源列**/
        List<DynamicObject> mappings = mappingEntries.stream()
                .filter(mapping -> StringUtils.isEmpty(mapping.getString("fixed_value")) && StringUtils.isEmpty(mapping.getString("aggr_fn")))
                .collect(Collectors.toList());
        /**目标字段按照成员映射取源值**/
        List<DynamicObject> mappingsByMember = mappingEntries.stream()
                .filter(mapping -> null != mapping.get("membermap"))
                .collect(Collectors.toList());
        // When several rows map to one target column, the first row's source column is used.
        Map<String, String> tarToSrcFieldMap = mappings.stream()
                .collect(Collectors.toMap(
                        (e) -> e.getString("tar_column"),
                        (e) -> e.getString("src_column"),
                        (e1, e2) -> e1));

        Map<String, Set<Object>> tarFields = new HashMap<>(mappings.size());
        if (CollectionUtils.isEmpty(mappingsByMember)) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                //如果目标字段值有，则认为源有个字段应该承接
                String srcField = tarToSrcFieldMap.get(entry.getKey());
                if (StringUtils.isNotEmpty(srcField)) {
                    tarFields.put(srcField, Sets.newHashSet(entry.getValue()));
                }
            }
        } else {
            //表采集目标字段按照成员映射取源值
            dealTarFieldsByMemberMap(taskDyn, batchno, data, tarFields);

        }
        //实体模型时将中间表字段转换为源字段
        tarFields = dealByEntityTarFields(srcDyn, taskDyn.getLong("id"), tarFields);
        FormShowParameter formShowParameter = TraceDataHelper.buildTracePageByDatamodel(srcDatamodelNumber, tarFields, linksrc);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, formView, formView.getFormShowParameter().getAppId());
        formView.showForm(formShowParameter);
    }

    /**
     * Looks up the integration scheme through the execution record of the batch, then queries one
     * staging row of step "step2" whose target columns "f" plus key plus "_t" equal the given
     * values. Each column "f" plus name plus "_s" in that row becomes source field name with its
     * value: data key "entity" filters on "fentity_t", and a column "forg_s" yields source field
     * "org". Without a scheme the method throws.
     */
    protected static void dealTarFieldsByMemberMap(DynamicObject taskDyn, String batchno, Map<String, Object> data, Map<String, Set<Object>> tarFields) {
        //按照预览SQL的方式 查出数值 再反推找到回显值
        DynamicObject schemeExecuteDyn = QueryServiceHelper.queryOne("epdm_dischemeexecuterec", "id,scheme,batno", new QFilter("batno", "=", batchno).toArray());
        Long schemeId = null != schemeExecuteDyn ? schemeExecuteDyn.getLong("scheme") : 0L;
        DynamicObject schemeDyn = QueryServiceHelper.queryOne("epdm_discheme", "id,issrc,extendstable,database", new QFilter("id", "=", schemeId).toArray());
        if (null == schemeDyn) {
            throw new KDBizException(ResManager.loadKDString("采集任务集成方案不存在，无法进行联查。", "EPDMETLTaskHelper_35", "epm-epml-business", new Object[0]));
        }
        Long issrcId = schemeDyn.getLong("issrc");
        String extendsTable = schemeDyn.getString("extendstable");
        String database = schemeDyn.getString("database");
        DBRoute dataDBRoute = DBRoute.of(database);
        DynamicObject productDyn = QueryServiceHelper.queryOne("epdm_diproduct", "id,number", new QFilter("id", "=", issrcId).toArray());
        // Without a product record the table integration product's query service is used.
        String productNumber = null != productDyn ? productDyn.getString("number") : IntegrateProductEnum.DITableProduct.getNumber();
        DynamicObject pbatchstatusDyn = QueryServiceHelper.queryOne("epdm_dibatchstatus", "executeid", new QFilter("scheme", "=", schemeId).toArray());
        Long executeId = null != pbatchstatusDyn ? pbatchstatusDyn.getLong("executeid") : 0L;
        DynamicObject tablerouteDyn = QueryServiceHelper.queryOne("epdm_ditableroute", "comptable", new QFilter("scheme", "=", schemeId).toArray());
        String extendsTableCp = null != tablerouteDyn ? tablerouteDyn.getString("comptable") : "";

        IDIDataQueryService queryService = DIDataQueryFactory.getDataQueryService(productNumber);
        List<String> columnNames = queryService.getColumnNames(dataDBRoute	, "step2", executeId, extendsTableCp, null);
        QFilter filter = new QFilter("fexecuteid", "=", executeId);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String newTarFiele = "f" + entry.getKey() + "_t";
            // Only data keys that exist as staging columns narrow the filter; other keys are
            // ignored.
            if (columnNames.contains(newTarFiele)) {
                filter.and(newTarFiele, "=", entry.getValue());
            }
        }
        BizTableRequest dataSql = queryService.buildDataSql(dataDBRoute, "step2", extendsTable, extendsTableCp, executeId, Collections.emptySet(), null);
        dataSql.setFilters(Lists.newArrayList(filter));
        dataSql.getPager().setPageSize(1);
        // try-with-resources closes the data set; any error while querying or reading is logged
        // and rethrown as the localized trace failure.
        try (DataSet dataSet = queryService.queryData(dataSql)) {
            if (null != dataSet && dataSet.hasNext()) {
                Row row = dataSet.next();
                for (kd.bos.algo.Field field : dataSet.getRowMeta().getFields()) {
                    String fieldKey = field.getName();
                    if (fieldKey.startsWith("f") && fieldKey.endsWith("_s")) {
                        String srcField = fieldKey.substring(1, fieldKey.length() - 2);
                        tarFields.put(srcField, Sets.newHashSet(row.get(fieldKey)));
                    }
                }
            }
        } catch (Exception e) {
            log.error("dealTarFieldsByMemberMap: ", e);
            throw new KDBizException(ResManager.loadKDString("采集任务联查失败。", "EPDMETLTaskHelper_36", "epm-epml-business", new Object[0]));
        }
    }

    /**
     * @param form：表单插件
     * @param iDataModel：原Model
     * @param returnData：返回值Object
     */
    public static void closedCallBackRefShow(AbstractFormPlugin form, IDataModel iDataModel, Object returnData) {
        // Parses the reference chosen in the dialog and writes its display text, raw JSON and type
        // name into the current parameter row; data that does not parse to a reference changes
        // nothing.
        EtlParamRefBO refBO = JSONUtils.parse(D.s(returnData), EtlParamRefBO.class);
        //设置选择数据源
        if (refBO != null) {
            int row = IDataModelUtils.getEntryRowIndex(form, "params");
            iDataModel.setValue("param_refshow", refBO.toString(), row);
            iDataModel.setValue("param_refdata", returnData, row);
            iDataModel.setValue("param_reftype", DataModelRefTypeEnum.getShowName(refBO.getRefType()), row);
        }
    }

    /**
     * @param iDataModel：原Model
     * @param returnData：返回值Object
     */
    public static void closedCallBackResultFilterScript(IDataModel iDataModel, Object returnData) {
        // Stores result filter rows as display text "name[compare,value]" joined with ";", cut to
        // its first 100 characters without an ellipsis, and as a JSON list of ResultFilterRange in
        // result_filter_script_tag. The return data must be a JSONObject; a missing or
        // non-collection "collection" value changes nothing.
        if (returnData == null) {
            return;
        }
        Object rawCollection = ((JSONObject) returnData).get("collection");
        if (!(rawCollection instanceof DynamicObjectCollection)) {
            return;
        }
        DynamicObjectCollection collection = (DynamicObjectCollection) rawCollection;
        StringJoiner joiner = new StringJoiner(";");
        List<ResultFilterRange> rangeList = new ArrayList<>(collection.size());
        for (DynamicObject item : collection) {
            ResultFilterRange range = new ResultFilterRange();
            range.setId(item.getLong("id"));
            range.setLeftBracket(item.getString("left_bracket"));
            range.setRightBracket(item.getString("right_bracket"));
            range.setField(item.getString("filter_field"));
            range.setName(item.getString("name"));
            range.setDataType(item.getString("datatype"));
            range.setCompareType(item.getString("compare_type"));
            range.setValue(item.getString("value"));
            range.setLink(item.getString("link"));
            rangeList.add(range);
            joiner.add(String.format("%s[%s,%s]", range.getName(), range.getCompareType(), range.getValue()));
        }
        String filterStr = joiner.length() <= 100
                ? joiner.toString() :
                joiner.toString().substring(0, 100);
        iDataModel.setValue("result_filter_script", filterStr);
        iDataModel.setValue("result_filter_script_tag", JSONUtils.toString(rangeList));
    }


    /**
     * Self and KD_OLAP links take the cube from the app's model, using the biz model for EMR and
     * BGMD; any other link reads the cube of the task's multi-dimensional data source record,
     * which must be set.
     */
    public static String getCubeNumSrc(DynamicObject etlTaskInfo) {
        DynamicObject linkSrc = etlTaskInfo.getDynamicObject("linksrc");
        String app = etlTaskInfo.getString("appsrc");
        if (isSelf(linkSrc) || isMultiDbLink(linkSrc)) {
            DynamicObject bizModel = null;
            if (isEmr(app) || isBgmd(app)) {
                bizModel = qryBizModelById(etlTaskInfo.getLong("bizmodelsrcid"), app);
            }
            return DataModelHelper.getAppCube(app, etlTaskInfo.getDynamicObject("modelsrc"), bizModel);
        } else {
            DynamicObject multiDs = etlTaskInfo.getDynamicObject("multidssrc");
            DynamicObject multiDsFull = BusinessDataServiceHelper.loadSingle(multiDs.getLong("id"), "epdm_ds_multi");
            return multiDsFull.getString("cube");
        }
    }


    /**
     * Source from another data center: the cube number is derived from the source data model
     * number; otherwise from the model or data source. Either way it is then resolved to a data
     * model id string, "0" when not found.
     */
    public static String getEntityIdByCubeNumSrc(DynamicObject etlTaskInfo) {
        String cubeNumSrc;
        if (srcIsOtherDataCenter(etlTaskInfo)) {
            //源模型是其它数据中心的实体，直接用number获取实体id
            cubeNumSrc = EPDMETLTaskHelper.getCubeNumByStructNum(D.s(IDataModelUtils.getEntityValue(etlTaskInfo, "datamodesrc", "number")));
        } else {
            cubeNumSrc = EPDMETLTaskHelper.getCubeNumSrc(etlTaskInfo);
        }
        return EPDMETLTaskHelper.getEntityIdByNumber(cubeNumSrc);
    }

    /**
     * Strips a leading "t_" and everything from the first "@": "t_abc@x1" gives "abc"; an empty
     * input gives "".
     */
    public static String getCubeNumByStructNum(String structNum) {
        if (StringUtils.isEmpty(structNum)) {
            return "";
        }
        String cubeNum = structNum;
        //去掉表名前缀
        if (cubeNum.startsWith("t_")) {
            cubeNum = cubeNum.substring(2);
        }
        if (cubeNum.contains("@")) {
            cubeNum = cubeNum.substring(0, cubeNum.indexOf("@"));
        }
        return cubeNum;
    }

    /**
     * Returns the data model id as a string, or "0" for an empty number or no match, which syncDim
     * tests for.
     */
    public static String getEntityIdByNumber(String number) {
        if (StringUtils.isEmpty(number)) {
            return "0";
        }
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObject model = QueryServiceHelper.queryOne("epdm_dm", "id", new QFilter[]{numberFilter});
        return model != null ? model.getString("id") : "0";
    }

    /**
     * BCM and BGMD targets are described by model and dataset ids directly; other targets look up
     * the extension of the target data model. Objects that are neither form model nor entity give
     * null.
     */
    public static MDModel getTarMDModelOnTaskObj(Object object) {
        MDModel mdModel = null;
        DynamicObject taskObj = null;
        if (object instanceof IDataModel) {
            taskObj = ((IDataModel) object).getDataEntity();
        } else if (object instanceof DynamicObject) {
            taskObj = (DynamicObject) object;
        }
        if (taskObj != null) {
            String appNumber = EPDMETLTaskHelper.getAppNumber(taskObj, true);
            if (isBcm(appNumber) || isBgmd(appNumber)) {
                Long modelId = taskObj.getLong("modeltar_id");
                Long bizModelId = taskObj.getLong("bizmodeltar_basedata_id");
                mdModel = new MDModel(appNumber, modelId, bizModelId);
            } else {
                long dataModelId = taskObj.getLong("datamodetar_id");
                mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel(dataModelId);
            }
        }


        return mdModel;
    }

    /**
     * @param property 字段信息
     * @param field    字段
     * @param cmpStr   比较符（对应CompareTypeEnum）
     * @param valueStr 比较值
     * @return 比较条件
     * @description 根据字段名、比较类型、比较值，构建查询条件
     */
    public static QFilter buildQFilterByDataRange(IDataEntityProperty property, String field, String cmpStr, String valueStr) {
        // Builds one ORM filter from a field, a compare code and a text value. The value is first
        // checked by EtlDataViewHelper.isSafeFromSqlInjection and rejected with an error when the
        // check fails; a missing field, compare code or property gives null. Pattern operators
        // wrap the value in "%", so CONTAINS "abc" becomes like "%abc%".
        if (StringUtils.isEmpty(field) || StringUtils.isEmpty(cmpStr) || property == null) {
            return null;
        }
        if (!EtlDataViewHelper.isSafeFromSqlInjection(valueStr)) {
            throw new KDBizException(String.format(ResManager.loadKDString("非法字符串：%s。",
                    "EtlDataViewHelper_11", "epm-epml-business", new Object[]{}), valueStr));
        }
        CompareTypeEnum compareTypeEnum = CompareTypeEnum.get(cmpStr);
        // The property type drives value conversion, with multi-language text converted as String.
        Class clazz = property.getPropertyType();
        if (property instanceof MuliLangTextProp) {
            clazz = String.class;
        }
        QFilter qFilter = null;
        switch (compareTypeEnum) {
            case STARTS_WITH:
                qFilter = new QFilter(field, "like", valueStr + "%");
                break;
            case CONTAINS:
                qFilter = new QFilter(field, "like", "%" + valueStr + "%");
                break;
            case ENDS_WITH:
                qFilter = new QFilter(field, "like", "%" + valueStr);
                break;
            case NOT_STARTS_WITH:
                qFilter = new QFilter(field, "not like", valueStr + "%");
                break;
            case NOT_CONTAINS:
                qFilter = new QFilter(field, "not like", "%" + valueStr + "%");
                break;
            case NOT_ENDS_WITH:
                qFilter = new QFilter(field, "not like", "%" + valueStr);
                break;
            case IS_NULL:
                qFilter = new QFilter(field, "is null", null);
                break;
            case IS_NOT_NULL:
                qFilter = new QFilter(field, "is not null", null);
                break;
            case IN:
            case NOT_IN:
                List<Object> valueList = new ArrayList<>(16);
                // IN and NOT_IN split the value on commas and convert each part, so "1,2" on a
                // Long property gives in [1, 2].
                for (String str : valueStr.split(",")) {
                    valueList.add(ConvertUtils.convert(str, clazz));
                }
                qFilter = new QFilter(field, compareTypeEnum == CompareTypeEnum.IN ? "in" : "not in", valueList);
                break;
            default:
                // Remaining compare types use the enum's name as the operator with the whole value
                // converted to the property type.
                qFilter = new QFilter(field, compareTypeEnum.getName(), ConvertUtils.convert(valueStr, clazz));
        }
        return qFilter;
    }

}
