package kd.epm.epdm.business.etl.helper;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.enums.IntegrateProductEnum;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.service.DIDataQueryFactory;
import kd.epm.epdm.business.di.service.IDIDataQueryService;
import kd.epm.epdm.business.etl.bo.EtlParamRefBO;
import kd.epm.epdm.business.etl.vo.ResultFilterRange;
import kd.epm.epdm.business.fieldrange.DimF7Param;
import kd.epm.epdm.business.fieldrange.Dimension;
import kd.epm.epdm.business.trace.TraceDataHelper;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

import org.apache.commons.beanutils.ConvertUtils;

public class EPDMETLTaskHelper {
    protected static final Log log = LogFactory.getLog(EPDMETLTaskHelper.class);

    public static void saveMidToSrcFieldMapping(DynamicObject task, Map<String, String> midToSrcFieldMap) {
        // An empty or null map saves nothing and leaves any existing mapping untouched.
        if (MapUtils.isNotEmpty(midToSrcFieldMap)) {
            Long taskId = task.getLong("id");
            // Each task has at most one mid record: it is created on first save and overwritten
            // afterwards.
            DynamicObject midDyn = BusinessDataServiceHelper.loadSingle("epdm_etl_task_mid", new QFilter("task", "=", taskId).toArray());
            if (null == midDyn) {
                midDyn = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task_mid");
                midDyn.set("task", taskId);
            }
            midDyn.set("srcfields", JSONUtils.toJson(midToSrcFieldMap));
            SaveServiceHelper.save(new DynamicObject[]{midDyn});
        }
    }

    public static Map<String, String> getMidToSrcFieldMap(Long taskId) {
        DynamicObject midDyn = BusinessDataServiceHelper.loadSingle("epdm_etl_task_mid", new QFilter("task", "=", taskId).toArray());
        if (null != midDyn) {
            return JSONUtils.parse(midDyn.getString("srcfields"), Map.class);
        }
        return Collections.emptyMap();
    }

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
        // The mapping is held in the thread cache per task id, so one thread loads it only once
        // for that task.
        Map<String, String> fieldMap = (Map<String, String>) ThreadCache.get("EPDMETLTaskHelper_getMidTableFieldName_" + taskId, () -> getMidToSrcFieldMap(taskId));
        if (fieldMap != null && !fieldMap.isEmpty()) {
            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                // The map runs mid field to source field, so the lookup is reverse and
                // case-insensitive; the first matching entry wins.
                if (entry.getValue().equalsIgnoreCase(fieldName)) {
                    return entry.getKey();
                }
            }
            // No matching source field, or no saved mapping, falls back to the formatted field
            // name.
            return formatMidTableFieldName(fieldName);
        }
        return formatMidTableFieldName(fieldName);
    }

    public static void openDimMemberF7(AbstractFormPlugin formPlugin, DimF7Param f7Param) {
        if (formPlugin == null || f7Param == null) {
            return;
        }
        Dimension dimension = new Dimension(f7Param.getDimNumber(), f7Param.getDimNumber(), f7Param.isMustInput());
        dimension.setValList(f7Param.getSelectedValues());
        dimension.openF7(f7Param, formPlugin);
    }

    public static Map<String, Set<Object>> dealByEntityTarFields(DynamicObject modelEpm, Long taskId, Map<String, Set<Object>> tarFields) {
        if (EtlDataViewHelper.isEntity(modelEpm) && null != tarFields) {
            Map<String, String> midToSrcFieldMap = EPDMETLTaskHelper.getMidToSrcFieldMap(taskId);
            if (null != midToSrcFieldMap && MapUtils.isNotEmpty(midToSrcFieldMap)) {
                Map<String, Set<Object>> newTarFields = new HashMap<>();
                for (Map.Entry<String, Set<Object>> entry : tarFields.entrySet()) {
                    // Keys are mid-table field names; those without a mapped source field are kept
                    // unchanged.
                    String newKey = midToSrcFieldMap.get(entry.getKey());
                    newTarFields.put(kd.epm.epdm.business.di.util.StringUtils.isNotEmpty(newKey) ? newKey : entry.getKey(), entry.getValue());
                }
                return newTarFields;
            }
        }
        return tarFields;
    }

    public static void datatracePage(IFormView formView, String collecttask, String batchno, Map<String, Object> data) {
        DynamicObject taskDyn = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(collecttask), "epdm_etl_task");
        DynamicObject srcDyn = BusinessDataServiceHelper.loadSingle("epdm_dm", new QFilter("id", "=", taskDyn.getLong("datamodesrc_id")).toArray());
        String sourcetype = taskDyn.getString("sourcetype");
        String srcType = null != srcDyn ? srcDyn.getString("type.number") : "";
        // && binds before ||, so this rejects a source type other than table or entity, and also
        // any source model of type DataView even when the type is table or entity.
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
        // When two direct mappings share a tar_column, the first src_column is kept.
        Map<String, String> tarToSrcFieldMap = mappings.stream()
                .collect(Collectors.toMap(
                        (e) -> e.getString("tar_column"),
                        (e) -> e.getString("src_column"),
                        (e1, e2) -> e1));

        Map<String, Set<Object>> tarFields = new HashMap<>(mappings.size());
        // If any entry uses a member map, all target values go through the member-map query and
        // direct mappings are not used.
        if (CollectionUtils.isEmpty(mappingsByMember)) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                //如果目标字段值有，则认为源有个字段应该承接
                String srcField = tarToSrcFieldMap.get(entry.getKey());
                // Only target fields with a direct source column take part; each becomes a
                // one-value set keyed by the source field.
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
     * Looks up the batch's scheme, queries its step2 data with the same preview SQL, and keeps the
     * first row matching the clicked target values. Each column f<name>_s in that row then gives
     * the source value of field <name>.
     */
    protected static void dealTarFieldsByMemberMap(DynamicObject taskDyn, String batchno, Map<String, Object> data, Map<String, Set<Object>> tarFields) {
        //按照预览SQL的方式 查出数值 再反推找到回显值
        DynamicObject schemeExecuteDyn = QueryServiceHelper.queryOne("epdm_dischemeexecuterec", "id,scheme,batno", new QFilter("batno", "=", batchno).toArray());
        // When no execute record matches batchno, 0 is used as the scheme id for the lookup below.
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
        // Without a product record, the table product's query service is used.
        String isSrc = null != productDyn ? productDyn.getString("number") : IntegrateProductEnum.DITableProduct.getNumber();
        DynamicObject pbatchstatusDyn = QueryServiceHelper.queryOne("epdm_dibatchstatus", "executeid", new QFilter("scheme", "=", schemeId).toArray());
        Long executeId = null != pbatchstatusDyn ? pbatchstatusDyn.getLong("executeid") : 0L;
        DynamicObject tablerouteDyn = QueryServiceHelper.queryOne("epdm_ditableroute", "comptable", new QFilter("scheme", "=", schemeId).toArray());
        String extendsTableCp = null != tablerouteDyn ? tablerouteDyn.getString("comptable") : "";

        IDIDataQueryService queryService = DIDataQueryFactory.getDataQueryService(isSrc);
        List<String> columnNames = queryService.getColumnNames(dataDBRoute	, "step2", executeId, extendsTableCp, null);
        QFilter filter = new QFilter("fexecuteid", "=", executeId);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Target fields are matched by the step2 column name f<key>_t, e.g. "account" becomes
            // "faccount_t". Keys with no such column add no condition.
            String newTarFiele = "f" + entry.getKey() + "_t";
            if (columnNames.contains(newTarFiele)) {
                filter.and(newTarFiele, "=", entry.getValue());
            }
        }
        BizTableRequest dataSql = queryService.buildDataSql(dataDBRoute, "step2", extendsTable, extendsTableCp, executeId, Collections.emptySet(), null);
        dataSql.setFilters(Lists.newArrayList(filter));
        // Only one matching row is read, so when several rows match, the first one supplies the
        // source values.
        dataSql.getPager().setPageSize(1);
        try (DataSet dataSet = queryService.queryData(dataSql)) {
            if (null != dataSet && dataSet.hasNext()) {
                Row row = dataSet.next();
                for (kd.bos.algo.Field field : dataSet.getRowMeta().getFields()) {
                    String fieldKey = field.getName();
                    if (fieldKey.startsWith("f") && fieldKey.endsWith("_s")) {
                        // Strips the leading "f" and trailing "_s", e.g. "faccount_s" gives source
                        // field "account".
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
        if (returnData == null) {
            return;
        }
        // A non-null returnData must be a JSONObject; any "collection" that is not a
        // DynamicObjectCollection leaves the model unchanged.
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
            range.setDataType((item.getString("datatype")));
            range.setCompareType(item.getString("compare_type"));
            range.setValue(item.getString("value"));
            range.setLink(item.getString("link"));
            rangeList.add(range);
            joiner.add(String.format("%s[%s,%s]", range.getName(), range.getCompareType(), range.getValue()));
        }
        // The display script is capped at 100 characters, e.g. "amt[>,100];name[like,a]" when
        // short enough; the full ranges are kept as JSON in the tag field.
        String filterStr = joiner.length() <= 100
                ? joiner.toString() :
                joiner.toString().substring(0, 100);
        iDataModel.setValue("result_filter_script", filterStr);
        iDataModel.setValue("result_filter_script_tag", JSONUtils.toString(rangeList));
    }


    public static String getCubeNumSrc(DynamicObject etlTaskInfo) {
        DynamicObject linkSrc = etlTaskInfo.getDynamicObject("linksrc");
        String app = etlTaskInfo.getString("appsrc");
        // Self and multi-DB links take the cube from the app model, with EMR and BGMD also passing
        // their business model. Any other link reads the cube from the multi-datasource record.
        if (isSelf(linkSrc) || isMultiDbLink(linkSrc)) {
            DynamicObject bizModel = null;
            if (isEmr(app) || isBgmd(app)) {
                bizModel = qryBizModelById(etlTaskInfo.getLong("bizmodelsrcid"), app);
            }
            return DataModelHelper.getAppCube(app, etlTaskInfo.getDynamicObject("modelsrc"), bizModel);
        } else {
            DynamicObject multiDs = etlTaskInfo.getDynamicObject("multidssrc");
            // The referenced multi-datasource is loaded in full by id to read its cube field.
            DynamicObject multiDsFull = BusinessDataServiceHelper.loadSingle(multiDs.getLong("id"), "epdm_ds_multi");
            return multiDsFull.getString("cube");
        }
    }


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
     * Drops one leading "t_" and everything from the first "@", e.g. "t_sales@db1@x" gives
     * "sales".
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
     * Returns the string "0", never null, when the number is empty or no epdm_dm record has it.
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
     * Accepts an IDataModel or a task DynamicObject; any other argument returns null. BCM and BGMD
     * build the model from the target model ids, other apps from the target data model.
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
        // Returns null when the field, comparator or property is missing, so callers must handle a
        // null filter.
        if (StringUtils.isEmpty(field) || StringUtils.isEmpty(cmpStr) || property == null) {
            return null;
        }
        // The value is checked for every comparator, including IS_NULL and IS_NOT_NULL, which do
        // not use it.
        if (!EtlDataViewHelper.isSafeFromSqlInjection(valueStr)) {
            throw new KDBizException(String.format(ResManager.loadKDString("非法字符串：%s。",
                    "EtlDataViewHelper_11", "epm-epml-business", new Object[]{}), valueStr));
        }
        CompareTypeEnum compareTypeEnum = CompareTypeEnum.get(cmpStr);
        Class clazz = property.getPropertyType();
        // Multilingual text is compared as a plain string, not as its property type.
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
                // Comma-separated items are converted to the property type one by one and are not
                // trimmed, e.g. "1,2,3" for a Long field gives [1, 2, 3].
                for (String str : valueStr.split(",")) {
                    Object convert = ConvertUtils.convert(str, clazz);
                    valueList.add(convert);
                }
                qFilter = new QFilter(field, compareTypeEnum == CompareTypeEnum.IN ? "in" : "not in", valueList);
                break;
            default:
                // Any other comparator uses the enum's name as the operator, with the value
                // converted to the property type.
                qFilter = new QFilter(field, compareTypeEnum.getName(), ConvertUtils.convert(valueStr, clazz));
        }
        return qFilter;
    }


}
