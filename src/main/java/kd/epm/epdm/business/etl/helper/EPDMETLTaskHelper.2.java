package kd.epm.epdm.business.etl.helper;
import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.etl.IscxService;

/**
 * This covers the raw cast of the details list passed to addMidTableIndex.
 */
@SuppressWarnings("unchecked")
public class EPDMETLTaskHelper {

    public static final Long ETL_CATEGORY_ID = 7686577343970153157L;

    public static void genDataModelAndDdl(DynamicObject task) {
        // 构建模型文件，填充DS
        // 生成创建表语句

        String number = getMultiDsMidTable(task);    // 编码一样
        String name = task.getString("name");
        String tableName = "t_" + number;   // 表名称


        String remark = name;

        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(
                ETL_CATEGORY_ID, "iscx_catalog");

        DynamicObjectCollection entries = getFieldEntry(task);

        DynamicObject modelObject = BusinessDataServiceHelper.loadSingle(
                EpdmDatamodelEnum.getFormId(),
                new QFilter[]{new QFilter("number", QCP.equals, number)});


        if (modelObject == null) {
            // A leftover ISC model for this table is deleted and its id reused as resMainId, so
            // the resource id stays the same across rebuilds. When none exists, the result is 0
            // and a fresh id is generated.
            long deleteResMainId = deleteIscModelByTableNumber(tableName);
            // 模型对象不存在，添加
            long resMainId = deleteResMainId > 0 ? deleteResMainId : ID.genLongId();
            Map<String, Object> tableInfos = MainModelCreateServiceHelper.fillTableInfo(
                    number, name, tableName, catalog.getLong("id"), remark, entries);
            tableInfos.put("resMainId", resMainId);

            // This marks fbatchno in the details list in place before saving, so the index is part
            // of the saved model. The match is on the exact name.
            addMidTableIndex((List<Map<String, Object>>) tableInfos.get("details"));
            // Saving the model and reversing it into ISC share one transaction, so one is never
            // kept without the other.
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
            // When the mid view changed, the model is neither updated nor reversed here. The DDL
            // below still runs.
            if (!EtlMappingHelper.isChangeMidView(task)) {
                // 连接的库没变化，根据实际情况修改
                Long mainModelId = modelObject.getLong("id");
                Map<Long, Long> idMap =
                        DataModelPresetHelper.getDataModelResMainIdMap(
                                Lists.newArrayList(mainModelId));

                resetFieldTypeAndLength(mainModelId, entries);
                // 存在就重新保存下
                TXUtils.required(
                    tx -> MainModelCreateServiceHelper.updateModel(
                            mainModelId, name, tableName, catalog, remark, entries,
                            idMap.get(mainModelId))
                );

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

        // The model is queried again because modelObject is null on the create path. At this point
        // a row with this number is expected in both branches.
        Long mainModelId = modelObject.getLong("id");
        Map<Long, Long> idMap =
                DataModelPresetHelper.getDataModelResMainIdMap(
                        Lists.newArrayList(mainModelId));
        Long resModelId = idMap.get(mainModelId);

        executeDDL(resModelId);

        // On ClickHouse, datamodelmid is set to the entity model of the ETL catalog. If no such
        // entity exists, datamodelmid keeps its previous value and no report metadata is built.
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
            String minModelNum = task.getDynamicObject("datamodelmid").getString("number");
            ResEditorUtil.buildResModel(getMidTableDbLink(), Lists.newArrayList(minModelNum),
                    catalog.getLong("id"));
            IscxService.syncIscMetaData(minModelNum);
        }
    }

    // 按模型预置字段修改字段类型和长度
    public static void resetFieldTypeAndLength(Long mainModelId, DynamicObjectCollection fields) {
        if (fields == null || fields.isEmpty()) {
            return;
        }

        QFilter mainModelQf = new QFilter("mainmodel", QCP.equals, mainModelId);
        DynamicObjectCollection presetFields = QueryServiceHelper.query("epdm_dm_preset", "field,datatype,datalen",
                new QFilter[] { mainModelQf });
        if (presetFields.isEmpty()) {
            return;
        }
        // If the preset has duplicate field names, the later row wins. Keys are used as stored,
        // while task field names are lowercased before lookup.
        Map<String, DynamicObject> presetMap = presetFields.stream().collect(Collectors.toMap(f -> f.getString("field"), f -> f, (k, v) -> v));

        for (DynamicObject field : fields) {
            String fieldName = field.getString("field").toLowerCase();
            if (presetMap.containsKey(fieldName)) {
                String dataType = presetMap.get(fieldName).getString("datatype");
                // A preset field with no datatype leaves the task field unchanged.
                if (StringUtils.isEmpty(dataType)) {
                    continue;
                }
                field.set("datatype", dataType);
                // Only string types take the preset length. Other types keep whatever datalen the
                // field already had.
                if ("varchar".equals(dataType) || "nvarchar".equals(dataType)) {
                    field.set("datalen", presetMap.get(fieldName).getInt("datalen"));
                }
            }
        }
    }

    public static boolean midTableExists(DynamicObject etlTaskInfo) {
        // 获取链接
        DynamicObject databaselink = getMidTableDbLink();
        String linkNumber = databaselink.getString("number");
        DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);
        String dbRoute = EPDMConstant.getDBRoute().getRouteKey();
        // 获取数据源的链接
        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        // If no data source can be obtained for the mid-table link, this stops with a business
        // exception and the table is not checked.
        if (null == ds) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。",
                            "MainModelCreateServiceHelper_1", "epm-epml-business", new Object[0]),
                            cfg.get("name"), cfg.get("number")));
        }
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);

        // The table name is built the same way as in genDataModelAndDdl: "t_" plus the mid-table
        // number.
        return ddlWrapper.tableExists(ds, "t_" + getMultiDsMidTable(etlTaskInfo));
    }

    public static void addMidTableIndex(List<Map<String, Object>> fields) {
        String idxName = "system";
        List<String> indexFields = Lists.newArrayList("fbatchno");

        for (Map<String,Object> field : fields) {
            if (indexFields.contains(field.get("field"))) {
                field.put(EpdmDmPresetEnum.idxname.s(), idxName);
            }
        }
    }


    public static void genGroupingAggrModel() {
        // 构建模型文件，填充DS
        // 生成创建表语句

        String number = "grouping_aggr";    // 编码一样
        String tableName = "t_" + number;   // 表名称

        QFilter filter = new QFilter("number", QCP.equals, number)
                .and("catalog", QCP.equals, EPDMConstant.ETL_CATALOG_ID);
        // The model is created only once. An existing model with this number in the ETL catalog
        // makes this a no-op.
        if (QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(), new QFilter[]{filter})) {
            return;
        }

        long deleteResMainId = deleteIscModelByTableNumber(tableName);


        long resMainId = deleteResMainId > 0 ? deleteResMainId : IDService.get().genLongId();

        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(
                EPDMConstant.ETL_CATALOG_ID, "iscx_catalog");

        // The aggregation table has a single column: fid as a long primary key.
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
        long resMainId = 0;
        QFilter iscNumberFilter = new QFilter("number", QCP.equals,
                tableName + MainModelCreateServiceHelper.getTableNameSuffix());
        // The number searched is the table name plus the ISC suffix. The returned id is 0 when
        // nothing matched and nothing was deleted.
        if (QueryServiceHelper.exists("epdm_dm", new QFilter[]{iscNumberFilter})) {
            DynamicObject iscModel = QueryServiceHelper.queryOne("epdm_dm", "id",
                    new QFilter[]{iscNumberFilter});
            resMainId = iscModel.getLong("id");
            // 删除之前的
            DeleteServiceHelper.delete("epdm_dm", new QFilter[]{iscNumberFilter});
        }
        return resMainId;
    }

    public static DynamicObject qryDefaultAggrModel() {
        QFilter filter = new QFilter("number", QCP.equals, "grouping_aggr");
        filter.and("catalog", QCP.equals, ETL_CATEGORY_ID);
        DynamicObject model = QueryServiceHelper.queryOne(
                EpdmDatamodelEnum.getFormId(), "id",
                new QFilter[]{filter});
        return model;
    }

    public static Long getDefaultAggrModelResId() {
        // The model is null until genGroupingAggrModel has created it, so this must run after
        // that.
        DynamicObject model = qryDefaultAggrModel();
        Long mainModelId = model.getLong("id");
        Map<Long, Long> idMap =
                DataModelPresetHelper.getDataModelResMainIdMap(
                        Lists.newArrayList(mainModelId));
        return idMap.get(mainModelId);
    }

    public static DynamicObjectCollection getFieldEntry(DynamicObject task) {

        // Webapi and multi-datasource sources both build their fields from api_result. Entries
        // targets return their target fields without any type conversion.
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

    public static DynamicObjectCollection changeFieldsType(DynamicObject task, DynamicObjectCollection fields) {
        if (fields == null || fields.isEmpty()) {
            return fields;
        }
        // fid and fcreatetime are never retyped by either branch.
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
                dataType = DataModelFieldDataTypeEnum.iscxToEpdmType(dataType);

                // Fields whose type is in this list keep their original datatype value, because
                // the mapped type is used only for the check. Every other type becomes
                // varchar(50).
                if (DataModelFieldDataTypeEnum.VARCHAR.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.NVARCHAR.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.DECIMAL.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.BIGDECIMAL.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.TEXT.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.INTEGER.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.LONG.name().equalsIgnoreCase(dataType)) {
                } else {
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

                // Outside simple multi-datasource targets, only boolean and enum fields are
                // changed, becoming varchar(50).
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
        // BGMD targets always count as simple. BCM targets count only when no biz model is bound
        // (id 0). EMR targets count only for a multidimensional model that is not an extended one.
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
        DynamicObjectCollection apiResults = task.getDynamicObjectCollection("api_result");
        Set<String> modelFieldSet = new LinkedHashSet<>(16);
        Map<String, String> midToSrcFieldMap = new HashMap<>(16);
        DynamicObjectCollection collection = new DynamicObjectCollection(
                MetadataServiceHelper.getDataEntityType("epdm_dm_preset"), null);
        for (DynamicObject resultField : apiResults) {
            String field = formatMidTableFieldName(resultField.getString("result_field_name"));
            modelFieldSet.add(field);
            String dataType = resultField.getString("result_data_type");
            dataType = DataModelFieldDataTypeEnum.iscxToEpdmTypeNvarchar(dataType);
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", field);
            dynamicObject.set("content", resultField.getString("result_field_label"));
            dynamicObject.set("datatype", dataType);
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", false);
            // Webapi string fields get a fixed length of 200. Labels are not deduplicated, and no
            // field is made primary.
            if ("varchar".equals(dataType) || "nvarchar".equals(dataType)) {
                dynamicObject.set("datalen", 200);
            }
            midToSrcFieldMap.put(field, resultField.getString("result_field_name"));
        }
        // The common fields are added after the source fields. The set keeps insertion order and
        // holds the names already used.
        addCommonFields(collection, modelFieldSet);
        saveMidToSrcFieldMapping(task, midToSrcFieldMap);
        return collection;
    }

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
            // The set holds the original labels, so every later duplicate is prefixed. With two
            // fields famt and famt2 labelled "Amount", the labels become "Amount" and
            // "famt2_Amount".
            dynamicObject.set("content", contentSet.contains(content) ? field + "_" + content : content);
            contentSet.add(content);
            dynamicObject.set("datatype", dataType);
            dynamicObject.set("required", false);
            // fid becomes the primary key when it is present among the source fields.
            dynamicObject.set("isprimary", field.equals("fid"));
            if (DataModelFieldDataTypeEnum.VARCHAR.name().equalsIgnoreCase(dataType) || DataModelFieldDataTypeEnum.NVARCHAR.name().equalsIgnoreCase(dataType)) {
                dynamicObject.set("datalen", 200);
            }
            // The key is the shortened field name and the value is the untouched source name. This
            // is the only record of how a column maps back.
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
        if (StringUtils.isEmpty(oldFieldName)) {
            return oldFieldName;
        }
        // 含有点，替换成下划线
        oldFieldName = oldFieldName.replace(".", "_");
        // Names longer than 22 characters, after dots become underscores, are cut to their first
        // 20 characters plus a two-digit counter kept per prefix in ThreadCache. So
        // "a.bcdefghijklmnopqrstuvwxyz" (27 characters) becomes "a_bcdefghijklmnopqrs01", and the
        // next long name with that prefix gets "02". The same long name asked twice in one thread
        // returns the cached result, so the counter is not bumped again. From a count of 100 on,
        // the suffix has three digits.
        int maxLength = 22;
        if (oldFieldName.length() > maxLength) {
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
                // The prefix entry holds the last suffix as text ("01"), so it parses back to 1
                // and the next suffix is "02".
                int count = Integer.parseInt(subFieldCacheValue.toString()) + 1;
                suffix  = String.format("%02d", count);
            }
            ThreadCache.put("EPDMETLTaskHelper.formatMidTableFieldName." + subFieldKey, suffix);
            ThreadCache.put("EPDMETLTaskHelper.formatMidTableFieldName." + oldFieldName, subFieldKey + suffix);
            return subFieldKey + suffix;

        }
        // Only names of 22 characters or fewer get the "f" prefix, applied after the length check.
        // "amount" becomes "famount", and a 22-character name becomes 23.
        if (!oldFieldName.startsWith("f")) {
            oldFieldName = "f" + oldFieldName;
        }
        return oldFieldName;
    }

}
