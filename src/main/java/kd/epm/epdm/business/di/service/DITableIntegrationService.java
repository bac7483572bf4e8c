package kd.epm.epdm.business.di.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DICompare;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.DIMappedRow;
import kd.epm.epdm.business.di.ctx.DIMappedRowSrc;
import kd.epm.epdm.business.di.ctx.DIMappedRowTar;
import kd.epm.epdm.business.di.ctx.IRow;
import kd.epm.epdm.business.di.ctx.IValueItem;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.output.DIIOutput;
import kd.epm.epdm.business.di.output.DITableOutput;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

/**
 * 数据集成 表数据映射
 */
public class DITableIntegrationService extends AbstractDIIntegrateService {

    private Map<String, FieldInfo> fieldInfoMap;

    /**
     * Column types of the target table are read once here, so the fixed values written by
     * fillDefault match the column types.
     */
    public DITableIntegrationService(DIIIntegrateContext ctx) {
        super(ctx);
        // 目标模型
        String table = DIIntegrationUtil.getSchemeParamValue(schemeDyn, DIContextParam.TAR_TABLE);
        String tarDbRoute = DIIntegrationUtil.getSchemeParamValue(schemeDyn, DIContextParam.TAR_DBROUTE);
        List<FieldInfo> fieldInfoList = DIIntegrationUtil.getFieldInfo(DBRoute.of(tarDbRoute), table);
        // Keys are the column names exactly as the table metadata returns them, and transFunction
        // looks them up by the case-sensitive dim. If two columns share a name, the first one is
        // kept instead of toMap throwing.
        fieldInfoMap = fieldInfoList.stream().collect(Collectors.toMap(FieldInfo::getFieldName, fieldInfo -> fieldInfo, (a, b) -> a));
    }


    @Override
    protected List<String> getAllDimSpeOrder() {
        // 目标维度方案包含的字段才是需要处理的字段
        return new ArrayList<>(_ctx.getAllTarDim());
    }

    @Override
    protected List<Map<String, Object>> matchOtherMapping(Map<String, Object> originalMap, List<String> allDims, IRow row) {
        List<Map<String, Object>> targetMapList = fillSimpleMapping(originalMap, allDims, row);

        // 固定值需要单独添加上，且需要注意字段类型
        for (Map<String, Object> targetMap : targetMapList) {
            fillDefault(targetMap, allDims);
        }
        return targetMapList;
    }

    @Override
    protected void fillDefault(Map<String, Object> targetMap, List<String> allDims) {
        for (String dim : allDims) {
            // 如果是表字段，那么就要注意类型
            String dimLowerTar = dim.toLowerCase() + "_t";
            if (targetMap.containsKey(dimLowerTar)) {
                continue;
            }
            // 没有默认映射的字段，标记为未匹配
            if (ObjectUtils.isEmpty(_ctx.getDefMapping().get(dim))) {
                targetMap.put("matchingstatus", false);
                continue;
            }
            // Only the first default value is used.
            String tarMem = _ctx.getDefMapping().get(dim).get(0);
            targetMap.put(dimLowerTar, transFunction(tarMem, dim));
        }
    }


    /**
     * 集成方案的固定值，行集成逻辑中的一种赋值
     * 注意需要根据字段类型做一次转换
     *
     * @param tarMem 固定值
     * @param dim    目标表字段
     * @return java.lang.Object
     */
    private Object transFunction(String tarMem, String dim) {
        // Each placeholder produces a fresh value on every call. Int and uuid ids both come out as
        // long ids, and now and today both give the current date and time.
        if ("#{new_int_id()}".equals(tarMem) || "#{new_uuid()}".equals(tarMem)) {
            return ID.genLongId();
        }
        if ("#{new_string_id()}".equals(tarMem)) {
            return ID.genStringId();
        }
        if ("#{now}".equals(tarMem) || "#{today}".equals(tarMem)) {
            return new Date();
        }

        // 如果是表字段，那么就要注意类型
        if (fieldInfoMap.containsKey(dim)) {
            String dataType = fieldInfoMap.get(dim).getDataType().toLowerCase(Locale.ENGLISH);
            return getDimValueByDataType(dataType, tarMem);
        }
        return tarMem;
    }


    /**
     * 字段的原始类型转java类型
     *
     * @param dataType dataType
     * @param value    value
     * @return java.lang.Object
     */
    private Object getDimValueByDataType(String dataType, String value) {
        // This is a substring match, so bigint, smallint and tinyint all become Long. Decimal and
        // numeric become BigDecimal.
        if (dataType.contains("decimal") || dataType.contains("numeric")) {
            return D.n(value);
        } else if (dataType.contains("int")) {
            return D.l(value);
        } else {
            return value;
        }
    }

    /**
     * 匹配sourcedim
     * 考虑 *
     *
     * @param r
     * @param mappedRow
     * @param targetMap
     * @return boolean
     */
    @Override
    protected boolean matchRow(IRow r, DIMappedRow mappedRow, Map<String, Object> targetMap) {

        String starTar = "";
        Object srcValue = null;

        for (DIMappedRowSrc src : mappedRow.getSrcMappedRow()) {
            //来源集（源表）
            Object valueObj = r.get(src.getKey());
            //来源集的值
            String v = D.s(valueObj);

            //为空值赋值默认值
            if (StringUtils.isEmpty(v)) {
                v = ALL;
            }
            if (!ALL.equals(src.getValue().get(0)) && ALL.equals(v)) {
                return false;
            }
            if ((!ALL.equals(src.getValue().get(0))) && (!ALL.equals(v))) {
                // 匹配原表中该字段
                if (!DICompare.isMatch(src, v)) {
                    return false;
                }
                continue;
            }
            //赋值*对应的来源集维度值
            starTar = ALL.equals(v) ? "" : v;
            srcValue = valueObj;
        }


        Long mappingId = 0L;
        Long mappingDimId = 0L;
        for (DIMappedRowTar tar : mappedRow.getTarMappedRow()) {
            String dimNum = tar.getKey();
            // 已有匹配结构
            String tarLowerNum = dimNum.toLowerCase() + "_t";
            // An earlier mapping row that already filled this target field wins, so this row
            // neither overwrites it nor counts as the match for it.
            if (targetMap.get(tarLowerNum) != null) {
                continue;
            }
            // 匹配到了行，完成一次取值
            mappingId = mappedRow.getId();
            mappingDimId = mappedRow.getDimId();
            // 没有赋过值
            String value = tar.getValue();
            //*的情况，得再考虑
            if (ALL.equals(value)) {
                if (starTar == null || starTar.isEmpty()) {
                    if (isMustInput(dimNum)) {
                        String msg = (String) targetMap.getOrDefault("msg", "");
                        msg += String.format(ResManager.loadKDString("必录值“%1$s”为空。", "EPDMDIIntegrationService_14", "epm-epml-business", new Object[]{}), dimNum);
                        // The accumulated message is capped at 2000 characters.
                        targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
                    }
                    // The row is rejected whenever a "*" target has no source value to copy.
                    // Must-input fields also get a message, but the rejection does not depend on
                    // it. Fields already written to targetMap stay there; callers that try several
                    // rules on one row match into a DeltaMap and keep it only on success.
                    return false;
                } else {
                    targetMap.put(tarLowerNum, srcValue);
                }
            } else {
                if (IGNORE.equalsIgnoreCase(value)) {
                    String msg = (String) targetMap.getOrDefault("msg", "");
                    msg += String.format(ResManager.loadKDString("目标“%s维度”成员为IGNORE。", "EPDMDIIntegrationService_13", "epm-epml-business", new Object[]{}), dimNum);
                    targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
                }
                // IGNORE is still written as the target value. Only the message marks it, and any
                // message excludes the row from the sums, which filter on fmsg being null.
                targetMap.put(tarLowerNum, value);
            }

            // Sign and weight are recorded only when the target is an account dimension.
            if (acctDimen.contains(dimNum)) {
                targetMap.put("isNegate", mappedRow.isNegate());
                targetMap.put("weight", mappedRow.getWeight());
            }
        }
        // mappingId is set only if at least one target field was written by this row. Each entry
        // is "id-dimId", and the set collects every mapping row that contributed.
        if (mappingId != 0L) {
            @SuppressWarnings("unchecked")
            Set<String> mid = (Set<String>) targetMap.getOrDefault("mappingid", new HashSet<>());
            mid.add(mappingId + "-" + mappingDimId);
            targetMap.put("mappingid", mid);
        }

        return true;
    }

    @Override
    protected DIIOutput getOutput() {
        return new DITableOutput(_ctx);
    }


    @Override
    protected void handleSums() {
        // Without aggregate fields there is no sum step at all.
        if (CollectionUtils.isNotEmpty(getAggrFieldList())) {
            super.handleSums();
        }
    }

    @Override
    protected BizTableRequest buildSumSql(String convertTable) {
        // 需要大批量的写入
        BizTableRequest tableRequest = new BizTableRequest(convertTable, dbRoute.getRouteKey(), null);

        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
        // The largest fidnew of each group becomes that group's trace id. The save query later
        // keeps only the row whose fidnew equals it.
        BizDataModelRequest.SelectField fidNewField = new BizDataModelRequest.SelectField("fidnew", "maxfid");
        fidNewField.setFunc("max");
        selects.add(fidNewField);


        List<String> aggrFieldsList = getAggrFieldList();
        for (String s : aggrFieldsList) {
            String field = "f" + s + "_t";
            field = field.toLowerCase();
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field, field);
            selectField.setFunc("sum");
            selects.add(selectField);
        }

        StringBuilder groupSb = new StringBuilder();


        List<String> groupByFieldsList = getGroupByFieldList();
        for (String s : groupByFieldsList) {
            String field = "f" + s + "_t";
            field = field.toLowerCase();
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field, field);
            selects.add(selectField);
            groupSb.append(field).append(",");
        }

        List<QFilter> filters = new ArrayList<>();
        // Only matched rows of this execution with no message take part in the sums.
        QFilter filter = new QFilter("fexecuteid", "=", executeId);
        QFilter filter1 = new QFilter("fmatchingstatus", "=", '1');
        QFilter filter2 = QFilter.isNull("fmsg");
        filters.add(filter);
        filters.add(filter1);
        filters.add(filter2);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        // At least one group-by field is required. The trailing comma is dropped here.
        tableRequest.setGroup(groupSb.substring(0, groupSb.length() - 1));

        // All groups are read in one page and batched while reading instead.
        tableRequest.getPager().setPageSize(Integer.MAX_VALUE);
        return tableRequest;
    }

    @Override
    protected void getSumDataSet(BizTableRequest sumSql, String convertTable) {
        List<String> groupByFieldList = getGroupByFieldList();
        List<String> aggrFieldsList = getAggrFieldList();

        Map<String, Map<String, Object>> sumDataSet = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        try (DataSet dataSet = DIIntegrationUtil.getDataSetByRequest(sumSql, "getSumDataSet")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> tempSumMap = new HashMap<>();
                Map<String, Object> sumMap = new HashMap<>();
                for (Field field : dataSet.getRowMeta().getFields()) {
                    String fieldAlias = field.getAlias();
                    String fieldName = field.getName().toLowerCase();
                    // name = f***_t，所以要截取一下
                    String oriFieldName = fieldName.substring(1, fieldName.length() - 2).toLowerCase();
                    // max(fidnew) 的别名
                    if ("maxfid".equalsIgnoreCase(fieldAlias)) {
                        sumMap.put("maxfid", row.getLong(fieldAlias));
                    }else if (aggrFieldsList.contains(oriFieldName)) {
                        // 汇总的字段（sum的字段）
                        sumMap.put(fieldName, row.getBigDecimal(fieldName));
                    } else if (groupByFieldList.contains(oriFieldName)) {
                        // 分组的字段，放到map的key值里
                        tempSumMap.put(oriFieldName, D.s(row.get(fieldName)));
                    }
                }
                // 组装成key
                for (String dim : groupByFieldList) {
                    // The group key is the group values joined in group-list order, each followed
                    // by a control-character separator. setGroupids must build it the same way, or
                    // no ids are attached.
                    sb.append(tempSumMap.get(dim.toLowerCase())).append('\u0001');
                }
                sumDataSet.put(sb.toString(), sumMap);
                sb.setLength(0);
                // 防止内存溢出，大数据量
                if (sumDataSet.size() > insertSizeOnece) {
                    BizTableRequest dataSql = buildDataSql(convertTable);
                    setGroupids(sumDataSet, dataSql);
                    updateSumData(sumDataSet, convertTable);
                    sumDataSet.clear();
                }
            }
        }
        if (!sumDataSet.isEmpty()) {
            BizTableRequest dataSql = buildDataSql(convertTable);
            setGroupids(sumDataSet, dataSql);
            updateSumData(sumDataSet, convertTable);
            sumDataSet.clear();
        }
    }


    @Override
    protected void setGroupids(Map<String, Map<String, Object>> dataMap, BizTableRequest dataSql) {
        List<String> groupByFieldList = getGroupByFieldList();
        StringBuilder sb = new StringBuilder();
        try (DataSet dataSet = DIIntegrationUtil.getDataSetByRequest(dataSql, "setGroupids")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> tempSumMap = new HashMap<>();
                Long idnew = 0L;
                for (Field field : dataSet.getRowMeta().getFields()) {
                    // 可能是fidnew
                    if ("fidnew".equalsIgnoreCase(field.getName())) {
                        idnew = D.l(row.get(field.getName()));
                    } else {
                        // 取group by字段
                        String fieldName = field.getName().substring(1, field.getName().length() - 2).toLowerCase();
                        if (groupByFieldList.contains(fieldName)) {
                            tempSumMap.put(fieldName, D.s(row.get(field.getName())));
                        }
                    }
                }
                // 组装成key，只处理汇总结果中存在的key
                for (String dim : groupByFieldList) {
                    sb.append(tempSumMap.get(dim.toLowerCase())).append('\u0001');
                }
                String key = sb.toString();
                sb.setLength(0);
                if (dataMap.containsKey(key)) {
                    Map<String, Object> keymap = dataMap.get(key);
                    StringBuilder groupids = (StringBuilder) keymap.get("groupids");
                    if (groupids == null) {
                        groupids = new StringBuilder(16);
                        keymap.put("groupids", groupids);
                    }
                    // Ids are collected with a trailing comma, which buildUpdateSql removes.
                    groupids.append(idnew).append(",");
                }
            }
        }
    }


    @Override
    protected List<Pair<String, Object[]>> buildUpdateSql(Map<String, Object> value, String convertTable) {
        List<Pair<String, Object[]>> sqlList = new ArrayList<>(16);
        // groupids and maxfid are removed first so that only the summed columns remain in the map.
        StringBuilder groupidBuilder = (StringBuilder) value.remove("groupids");
        if (groupidBuilder == null || groupidBuilder.length() == 0) {
            return sqlList;
        }
        String groupids = groupidBuilder.substring(0, groupidBuilder.length() - 1);
        List<String> groupidsList = getGroupidsList(groupids);
        Long maxfid = (Long) value.remove("maxfid");

        for (String groupid : groupidsList) {
            StringBuilder sb = new StringBuilder();
            sb.append("update ").append(convertTable);
            // Every row of the group gets the same trace id, the group's largest fidnew.
            sb.append(" set ftraceid").append(" = ").append(maxfid);
            for (Map.Entry<String, Object> entry : value.entrySet()) {
                // "famount_t" becomes "famount_sum".
                String newKey = entry.getKey().substring(0, entry.getKey().length() - 2) + "_sum";
                BigDecimal numberValue = D.n(entry.getValue());
                // Plain string form keeps large or small sums out of exponent notation in the
                // inlined SQL.
                sb.append(",").append(newKey).append(" = ").append(numberValue.toPlainString());
            }
            sb.append(" where fidnew in (").append(groupid).append(");");
            sqlList.add(Pair.onePair(sb.toString(), new Object[]{}));
        }
        return sqlList;
    }

    @Override
    protected Set<String> getAllTarDimLow() {
        Set<String> allTarDim = _ctx.getAllTarDim();
        return allTarDim.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }

    @Override
    protected List<String> getAllNeedTarDim() {
        return allDim;
    }

    @Override
    protected void clearData() {
        // 查APP的任务
        String schemaNumber = _ctx.getSchema().p2;
        DynamicObject taskObj = QueryServiceHelper.queryOne("epdm_etl_task",
                "tartype,datamodetar_id", new QFilter("number", "=", schemaNumber).toArray());
        // Existing data is cleared only when the task exists and the target passes
        // isEmrRelationTarget.
        if (taskObj != null && EPDMETLTaskHelper.isEmrRelationTarget(taskObj)) {
            super.clearData();
        }
    }

    /**
     * 构建保存数据的查询
     * 只取每个组合汇总后保留的那条数据
     *
     * @param convertTable
     * @param dbRoute
     * @return kd.epm.epbs.business.mservice.BizTableRequest
     */

    @Override
    protected BizTableRequest buildSaveSql(String convertTable, DBRoute dbRoute) {
        // 需要大批量的写入
        BizTableRequest tableRequest = new BizTableRequest(convertTable, dbRoute.getRouteKey(), null);

        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
        Set<String> allTarDim = _ctx.getAllTarDim();

        //获取汇总字段集合
        List<String> aggrFieldList = getAggrFieldList();
        for (String tarDim : allTarDim) {
            // Aggregate fields read their _sum column. All other fields read _t.
            if (aggrFieldList.contains(tarDim)) {
                String fieldSum = "f" + tarDim + "_sum";
                BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(fieldSum.toLowerCase(), fieldSum.toLowerCase());
                selects.add(selectField);
            } else {
                String field = "f" + tarDim + "_t";
                BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field.toLowerCase(), field.toLowerCase());
                selects.add(selectField);
            }
        }
        BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField("fidnew", "fidnew");
        selects.add(selectField);

        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("fexecuteid", "=", executeId);
        QFilter filter1 = new QFilter("fmatchingstatus", "=", '1');
        // Keeps one row per group: the one whose fidnew was chosen as trace id in the sum step.
        QFilter filter2 = QFilter.of("fidnew = ftraceid", new Object[0]);
        filters.add(filter);
        filters.add(filter1);
        filters.add(filter2);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        tableRequest.setOrderBy("fidnew");

        tableRequest.getPager().setPageSize(Integer.MAX_VALUE);
        return tableRequest;
    }
    /*
     * 汇总字段取_sum列，其余字段取_t列
     * @param dataSet
     * @param row
     * @return kd.epm.epdm.business.di.ctx.IValueItem
     */

    @Override
    protected IValueItem getValueItem(DataSet dataSet, Row row) {
        ValueItem valueItem = new ValueItem();
        Map<String, Object> tempSumMap = new HashMap<>(16);
        for (Field field : dataSet.getRowMeta().getFields()) {
            // Column names are lowercased, so the lookups below do not depend on the case the
            // database returns.
            tempSumMap.put(field.getName().toLowerCase(), row.get(field.getName()));
        }
        List<String> aggrFieldList = getAggrFieldList();
        for (String dim : allDim) {
            if (aggrFieldList.contains(dim)) {
                valueItem.setProperty(dim, tempSumMap.get(("f" + dim + "_sum").toLowerCase()));
            } else {
                valueItem.setProperty(dim, tempSumMap.get(("f" + dim + "_t").toLowerCase()));
            }
        }
        Long traceId = D.l(tempSumMap.get("fidnew"));
        valueItem.setProperty("idnew", traceId);
        return valueItem;
    }


    private List<String> getAggrFieldList() {
        return DIIntegrationUtil.getSchemeParamValueList(schemeDyn, DIContextParam.AGGR_FIELD_LIST);
    }

    private List<String> getGroupByFieldList() {
        return DIIntegrationUtil.getSchemeParamValueList(schemeDyn, DIContextParam.GROUP_FIELD_LIST);
    }
}
