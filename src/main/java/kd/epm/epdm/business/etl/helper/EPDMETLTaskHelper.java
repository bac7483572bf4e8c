package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.enums.ETLTargetTypeEnum;
import kd.epm.epdm.common.enums.OperationTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.common.util.MetadataUtil;

public class EPDMETLTaskHelper {

    public static final String NUMBER = "number";

    public static final String VALUE = "value";

    public static final String NAME = "name";

    public static final String TYPE = "type";

    public static final String DESC = "desc";

    public static final Long ETL_CATEGORY_ID = 7686577343970153157L;

    public static final Set<String> tarIgnoreFields = new HashSet<>(Arrays.asList(
            ErTableColEnum.BATCHNO.getCode(),
            ErTableColEnum.COLLECTTASK.getCode()
    ));

    protected static final Log log = LogFactory.getLog(EPDMETLTaskHelper.class);

    private static final Map<String, String> OPER_MAP = MapInitHelper.ofMap("0", "IN(\"%s\")", "1", "IN(\"%s\")", "2",
            "LIKE(\"%s\")", "3", "MORETHAN(\"%s\")", "4", "LESSTHAN(\"%s\")");

    private static final String ColFieldStr = "fieldstr";

    private static final String FORMATE_STR = "%s[%s]";

    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds) {
        return DataModelHelper.getParamsByTaskIds(taskIds);
    }

    /**
     * Returns one map per parameter row of the task, keyed by NUMBER, VALUE, NAME, TYPE and DESC.
     * Rows without a parameter number are excluded, and an unknown id gives an empty list.
     * changeValueFunc runs on every map before it is added, may rewrite its values, and must not
     * be null.
     */
    public static List<Map<String, Object>> getParamConfigById(long id, Consumer<Map<String, Object>> changeValueFunc) {
        List<Map<String, Object>> list = new LinkedList<>();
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
        // Throwing here also blocks creating an instance through reflection.
        String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。",
                "EPDMETLTaskHelper_1", "epm-epml-business", new Object[0]), getClass().getName());
        throw new IllegalStateException(msg);
    }

    /**
     * Fills fvcid for mapping entries that have a vc rule but no vc_rule_hidden value. The vc
     * record is looked up by rule, source column and target column. Entries with no matching vc
     * record are skipped, and nothing is written when no entry qualifies.
     */
    public static void upgradeVcId(Long etlTaskId) {
        DynamicObject etltask = BusinessDataServiceHelper.loadSingle(etlTaskId, "epdm_etl_task",
                "id,mapping_entries,mapping_entries.src_column,mapping_entries.tar_column,mapping_entries.vc_rule,mapping_entries.vc_rule_hidden");
        DynamicObjectCollection mappingEntries = etltask.getDynamicObjectCollection("mapping_entries");
        Map<Long, Tuple<String, String, String>> upgrade = new HashMap<>(mappingEntries.size());
        if (mappingEntries != null) {
            for (DynamicObject obj : mappingEntries) {
                String vc_rule = obj.getString("vc_rule");
                Object vc_rule_hidden = obj.get("vc_rule_hidden");
                String src_column = obj.getString("src_column");
                String tar_column = obj.getString("tar_column");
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
            // The vc rule text serves as the vc record number.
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
        // Each parameter row holds the vcid and then the entry id, matching the order of the two
        // placeholders.
        String sql = "update t_epdm_etl_mapping set fvcid=? where fentryid=?";
        try {
            // Any database failure surfaces as one business exception with a fixed message.
            DB.executeBatch(MetadataUtil.getDBRouteByMeta("epdm_etl_task"), sql, paramsList);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("历史数据vcid升级异常，请联系管理员。",
                    "EPDMETLTaskHelper_2", "epm-epml-business", new Object[0]));
        }
    }

    /**
     * Number, source field and target field together select the vc record.
     */
    public static QFilter getVcUniqueFilter(String number, String srcField, String tarField) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and("src_field", "=", srcField);
        filter.and("tar_field", "=", tarField);
        return filter;
    }

    public static Long getVcId(String number, String srcField, String tarField) {
        QFilter filter = getVcUniqueFilter(number, srcField, tarField);
        DynamicObject vc = QueryServiceHelper.queryOne("epdm_etl_vc_form", "id", filter.toArray());
        // Null when no vc record matches.
        return null != vc ? vc.getLong("id") : null;
    }

    /**
     * Starts one collection task from data returned by a popup and returns the message shown, so
     * the caller can log it. Returns null only when returnData is null. The task must exist and be
     * in Deployed status, otherwise an error is shown and nothing runs.
     */
    public static MultiLangEnumBridge collectionPageBack(
            IFormView formView, Object returnData, Consumer<Object> succConsumer) {
        if (null == returnData) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) returnData;
        // Removing the id changes the caller's map, so the entries later handed to
        // changeCollectionPageBackValue no longer include it. The map must hold the task id as a
        // Long or the cast fails.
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
        if (statusEnum != ETLStatusEnum.Deployed) {
            MultiLangEnumBridge msg = new MultiLangEnumBridge("编码：%1$s，采集任务状态为%2$s，请先部署。",
                    "EPDMETLTaskHelper_4", "epm-epml-business", new Object[]{
                    number, null != statusEnum ? statusEnum.getName() : ""});
            formView.showErrorNotification(msg.loadKDString());
            return msg;
        }
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(id);
        List<Map<String, Object>> list =
                getParamConfigById(id, fieldMap -> changeCollectionPageBackValue(map, fieldMap));
        conf.setParams(conf.listToParams(list));
        // 调用采集任务
        EtlRunningConfigService configService = new EtlRunningConfigService();
        RunningStatus runningStatus = configService.setRunningParams(conf);
        MultiLangEnumBridge msg;
        // A code of 200 is the only result treated as a successful start.
        if (200 == runningStatus.getCode()) {
            msg = new MultiLangEnumBridge("编码：%s，采集任务启动成功。",
                    "EPDMETLTaskHelper_5", "epm-epml-business", new Object[]{number});
            formView.showSuccessNotification(msg.loadKDString());
            // The success callback is optional and receives null.
            if (null != succConsumer) {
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
     * With a "multiids" key, its value maps task ids to per-task return maps. Each task is started
     * and logged separately, so an error for one task does not stop the rest.
     */
    public static void etlCollectionPageBack(IFormView formView, Object returnData, String formId) {
        if (null == returnData) {
            return;
        }
        Map<?, ?> map = (Map<?, ?>) returnData;
        boolean isMulti = map.containsKey("multiids");
        if (isMulti) {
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

    public static DynamicObject getSelfDbLink() {
        QFilter filter = new QFilter("database_type", "=", "self");
        filter.and(new QFilter("source_app", "=", "epm"));
        DynamicObject dataLink = BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter[]{filter});
        return dataLink;
    }

    public static DynamicObject getMidTableDbLink() {
        final String entityName = "isc_database_link";
        // 优先使用KDB连接，不存在时使用自身库连接
        return (DynamicObject) ThreadCache.get("EPDMETLTaskHelper_" + entityName, () -> {
            QFilter filter = new QFilter("source_app", "=", "epm");
            // A KDB link numbered etl_kdb takes precedence, and the self link is loaded only when
            // that one is absent.
            QFilter kdbFilter = new QFilter("database_type", "=", "KDB").and("number", "=", "etl_kdb");
            boolean kdbExist = QueryServiceHelper.exists(entityName, new QFilter[]{filter, kdbFilter});
            if (kdbExist) {
                return BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{filter, kdbFilter});
            }
            QFilter selfFilter = new QFilter("database_type", "=", "self");
            return BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{filter, selfFilter});
        });
    }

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
        // Step 0 or 1 previews the source and step 2 the target. Any other step leaves the model
        // empty and ends in the select-data-model error. A null optstep fails on unboxing.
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
                // Only the source preview carries ordering and filter conditions. The target
                // preview passes empty strings.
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

        // An id of zero or less counts as not selected.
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
            // Keys are select expressions and every value is 1. A repeated field name gives one
            // key but two headers.
            Map<String, Integer> fieldMap = new HashMap<>();
            LinkedList<String> headers = new LinkedList<>();

            for (DynamicObject dy : fieldEntity) {
                // ClickHouse columns are selected as "name AS name" and headed by the field name,
                // ignoring labels.
                if (isClickHouse) {
                    fieldMap.put(dy.getString(fieldKey) + " AS " + dy.getString(fieldKey), 1);
                    headers.add(dy.getString(fieldKey));
                } else {
                    fieldMap.put(dy.getString(fieldKey), 1);
                    String labelValue = dy.getString(labelKey);
                    // An empty label falls back to the field name.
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
            // Without field rows, fields and headers are passed as null.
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
     * Counts BCMEXT targets as multi-dimensional too. Use isMultiDsTar when only MULTIDS must
     * match.
     */
    public static boolean isMultiDsTarget(Object object) {
        return ETLTargetTypeEnum.MULTIDS.getNumber().equals(getTarget(object))
                || ETLTargetTypeEnum.BCMEXT.getNumber().equals(getTarget(object));
    }

    public static boolean isMultiDsOrExtSrc(Object object) {
        return ETLTargetTypeEnum.MULTIDS.getNumber().equals(getSrc(object))
                || ETLTargetTypeEnum.BCMEXT.getNumber().equals(getSrc(object));
    }

    /**
     * A mid table is needed for multi-dimensional or BCMEXT targets, for entries targets, or when
     * a member mapping is present.
     */
    public static boolean isNeedGenMidTable(Object object) {
        return isMultiDsTarget(object) || hasMemberMap(object) || isEntriesTarget(object);
    }

    /**
     * Matches MULTIDS alone, unlike isMultiDsTarget, which also accepts BCMEXT.
     */
    public static boolean isMultiDsTar(Object object) {
        return ETLTargetTypeEnum.MULTIDS.getNumber().equals(getTarget(object));
    }

    public static boolean isBcmExtTarget(Object object) {
        return ETLTargetTypeEnum.BCMEXT.getNumber().equals(getTarget(object));
    }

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
     * Only an IDataModel or a DynamicObject is read. Any other object, null included, yields an
     * empty string.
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
     * The mid data model wins over the target data model, and the result is an empty string when
     * neither is set. Anything from the first "@" on is dropped, so "mdl@2" gives "mdl". An "@" at
     * position 0 is kept because pos must be positive.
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
     * Builds the mid table name as "etl_" plus the lowercased number, with hyphens turned into
     * underscores, so task number "Plan-01" gives "etl_plan_01". Entries targets use the shown
     * number of the target model instead of the task number.
     */
    public static String getMultiDsMidTable(DynamicObject task) {
        String prefix = "etl";
        String number;
        if (isEntriesTarget(task)) {
            String modelTarNumber = D.s(IDataModelUtils.getEntityValue(task, "modeltar",
                    "shownumber"));

            // An empty target model number leaves just "etl_".
            number = prefix + "_" + (StringUtils.isEmpty(modelTarNumber) ? "" : modelTarNumber.toLowerCase(Locale.ROOT));
        } else {
            // Locale.ROOT keeps the lowercasing independent of the default locale. The task number
            // must not be null here.
            number = prefix + "_" + task.getString("number").toLowerCase(Locale.ROOT);
        }

        number = number.replace("-", "_");

        // 表名最多保留22个字符
        return number.length() > 22 ? number.substring(0, 22) : number;
    }

}
