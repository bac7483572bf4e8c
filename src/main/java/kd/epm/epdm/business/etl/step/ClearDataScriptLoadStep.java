/*
 * Builds the script-load node that deletes existing rows from the target model table before data
 * is loaded. The generated script declares sql, params, types, keys and compares, runs
 * execute_update against $tar, and always ends by returning a NOP result. A delete is emitted only
 * when the task has preclear set and a non-empty clearrangevalue. Plain clear ranges and
 * fixed-value target mappings become a static WHERE clause. Ranges that reference a parameter
 * through a <% %> marker, and task parameters ending in _eq or _in that map to a target column,
 * become bound parameters. These are appended to that clause at run time by the script loop, in
 * one shared order across the four parallel arrays.
 */
package kd.epm.epdm.business.etl.step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.business.etl.helper.EtlMappingHelper;
import kd.epm.epdm.business.etl.vo.TableDataClearRange;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.Node;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptLoad;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * 清空数据脚本节点
 */
public class ClearDataScriptLoadStep implements FlowStepInterface {

    @Override
    public Node genStepNode(DynamicObject etlTaskInfo) {
        // The node's input is the task's structure parameter id, looked up by task number. Its
        // output is fixed at "0".
        ScriptLoad scriptLoad = new ScriptLoad(CatalogEnum.ScriptLoadDelete);
        NodeUtil.setDataBase(scriptLoad, etlTaskInfo);
        // 300 is passed unchanged as the node's timeout.
        scriptLoad.setTimeout(300);
        scriptLoad.setScriptTitle(ResManager.loadKDString("EPM脚本加载", "ScriptLoadStep_2", "epm-epml-business"));
        scriptLoad.setScript(genDeleteDataScript(etlTaskInfo));
        scriptLoad.setInput(D.s(EPDMETLTaskHelper.qryTaskStructParamId(etlTaskInfo.getString("number"))));
        scriptLoad.setOutput("0");
        return scriptLoad;
    }

    private String genDeleteDataScript(DynamicObject etlTaskInfo) {
        // Without preclear or without a stored clear range, sql stays empty and the script is
        // reduced to the NOP return.
        boolean preClear = etlTaskInfo.getBoolean("preclear");
        String clearRangeValue = etlTaskInfo.getString("clearrangevalue");

        StringBuilder sql = new StringBuilder();
        List<TableDataClearRange> refParamList = new ArrayList<>(10);
        if (preClear && StringUtils.isNotEmpty(clearRangeValue)) {
            List<TableDataClearRange> rangeList = JSONUtils.parseArray(clearRangeValue, TableDataClearRange.class);
            if (CollectionUtils.isNotEmpty(rangeList)) {
                // The entity key tells the WHERE builder which filter-entry properties hold field,
                // compare type, value and data type. The repeated "emptyfield" fills the slots
                // this filter does not use.
                FilterEntityKey entityKey = new FilterEntityKey("field",
                        "comparetype", "emptyfield", "value",
                        "datatype", "emptyfield", "emptyfield", "emptyfield");
                String whereValue = EtlDataViewHelper.getWhereFromFilterEntity(convertRangeToCollection(rangeList, etlTaskInfo), entityKey);
                // The fallback keeps the SQL valid when every range is a parameter reference,
                // because the runtime loop appends clauses that start with " AND ".
                if (StringUtils.isEmpty(whereValue)) {
                    whereValue = " where 1=1 ";
                }
                // 获取需要参数替换的值 <%org_number%>
                refParamList = getRefParamValues(rangeList);

                // The table name is the number of the task's target data model (datamodetar).
                sql = new StringBuilder(String.format("delete from %s %s", IDataModelUtils.getEntityValue(etlTaskInfo, "datamodetar", "number"), whereValue));
            }
        }
        StringJoiner params = new StringJoiner(",");
        StringJoiner types = new StringJoiner(",");
        StringJoiner keys = new StringJoiner(",");
        StringJoiner compares = new StringJoiner(",");
        // stream.param_number_in
        List<TableDataClearRange> clearRangeList = getDynamicFilters(etlTaskInfo);
        String script = "";
        StringBuilder tempParam = new StringBuilder();
        // The dynamic section is generated only when a delete exists and at least one runtime
        // condition exists. Otherwise the four arrays stay empty and the static delete runs as is.
        if ((CollectionUtils.isNotEmpty(clearRangeList) || CollectionUtils.isNotEmpty(refParamList)) && StringUtils.isNotEmpty(sql.toString())) {
            // 动态参数过滤条件
            for (TableDataClearRange range : clearRangeList) {
                // The value is emitted unquoted, for example $stream.params.org_number_eq, so the
                // script evaluates it at run time. Keys and compare operators are emitted as
                // quoted string literals.
                params.add(range.getValue());
                types.add(range.getDataType());
                keys.add("\"" + range.getField() + "\"");
                compares.add("\"" + range.getCompareType() + "\"");
            }
            // 引用参数<%org_number%>的过滤条件，先定义为临时变量
            for (int i = 0; i < refParamList.size(); i++) {
                String field = refParamList.get(i).getField();
                // The index suffix keeps temporary variable names unique when one field appears in
                // several ranges, for example forg0 and forg1.
                String tempFieldName = field + i;
                tempParam.append("var ").append(tempFieldName).append(" = ").append(refParamList.get(i).getValue()).append(";\n");
                params.add(tempFieldName);
                types.add(refParamList.get(i).getDataType());
                keys.add("\"" + field + "\"");
                compares.add("\"" + refParamList.get(i).getCompareType() + "\"");
            }
            // 循环拼接字段值
            script = "var index = 0;\n" +
                    "var keyTypes = [];\n" +
                    "var keyParams = [];\n" +
                    "var whereStr = \"\";\n" +
                    "for( var p : params ){\n" +
                    "  var isList = typeof(p) == \"java.util.ArrayList\";\n" +
                    "  if(isList){\n" +
                    "    var length = p.length;\n" +
                    "     whereStr = whereStr + \" AND \" + keys[index] + \" in (\";\n" +
                    "\t for(var i = 0 ;i < length;i++){\n" +
                    "        keyTypes += types[index];\n" +
                    "        whereStr = whereStr + \"?,\";\n" +
                    "\t\tkeyParams += p[i];\n" +
                    "     }\n" +
                    "\t whereStr = String.sub(whereStr,0,whereStr.length-1);\n" +
                    "     whereStr = whereStr + \")\";\n" +
                    "  }else{\n" +
                    "\t whereStr = whereStr + \" AND \" + keys[index] + \" \" + compares[index] + \" ? \";\n" +
                    "\t keyParams += p;\n" +
                    "\t keyTypes += types[index];\n" +
                    "  }\n" +
                    "  index++;\n" +
                    "}\n" +
                    "sql = sql + whereStr;\n" +
                    "types = keyTypes;\n" +
                    "params = keyParams;\n";
        }
        StringBuilder sbd = new StringBuilder();
        if (StringUtils.isNotEmpty(sql.toString())) {
            // The SQL text is placed inside a double-quoted script string literal.
            sbd.append("var sql=\"").append(sql).append("\";\n");
            // Temporary variables are declared before the params array that refers to them by
            // name.
            sbd.append(tempParam);
            sbd.append("var params =[").append(params).append("];\n");
            sbd.append("var types =[").append(types).append("];\n");
            sbd.append("var keys =[").append(keys).append("];\n");
            sbd.append("var compares =[").append(compares).append("];\n");
            sbd.append(script);
            sbd.append("var affected = execute_update($tar, sql, params, types);\n");
        }
        // The return object is appended whether or not a delete was generated.
        sbd.append("return {\"id\":0,\"type\":\"NOP\"};");
        return sbd.toString();
    }

    /**
     * Converts the stored ranges into filter entries of the epdm_cleardata_table filterentry type,
     * skipping any range that carries a parameter reference. It then adds an "=" condition for
     * each target mapping with a fixed value, so the delete only removes rows holding those fixed
     * values. A fixed-value field that is missing from tar_fields is skipped.
     */
    private DynamicObjectCollection convertRangeToCollection(List<TableDataClearRange> rangeList, DynamicObject etlTaskInfo) {
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("epdm_cleardata_table").getDynamicObjectCollection("filterentry").getDynamicObjectType();
        DynamicObjectCollection collection = new DynamicObjectCollection(dynamicObjectType, null);
        for (TableDataClearRange range : rangeList) {
            // 跳过引用参数的条件，由脚本参数处理
            String paramValue = range.getParamValue();
            if (StringUtils.isNotEmpty(paramValue)) {
                continue;
            }
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", range.getField());
            dynamicObject.set("name", range.getName());
            dynamicObject.set("datatype", range.getDataType());
            dynamicObject.set("comparetype", range.getCompareType());
            dynamicObject.set("value", range.getValue());
        }
        Map<String, String> defaultValueMap = getTargetFieldDefaultValueMap(etlTaskInfo);
        // If tar_fields lists the same target field name twice, the first entry wins.
        Map<String, DynamicObject> targetFieldMap = etlTaskInfo.getDynamicObjectCollection("tar_fields").stream().collect(Collectors.toMap(k -> k.getString("field_name_tar"), v -> v, (v1, v2) -> v1));
        for (Map.Entry<String, String> entry : defaultValueMap.entrySet()) {
            DynamicObject targetObject = targetFieldMap.get(entry.getKey());
            if (targetObject == null) {
                continue;
            }
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", entry.getKey());
            dynamicObject.set("name", targetObject.getString("field_label_tar"));
            dynamicObject.set("datatype", targetObject.getString("data_type_tar"));
            dynamicObject.set("comparetype", "=");
            dynamicObject.set("value", entry.getValue());
        }
        return collection;
    }

    /**
     * Collects fixed values per target column. Values starting with "#{" are skipped, and a later
     * mapping for the same column replaces an earlier one.
     */
    private Map<String, String> getTargetFieldDefaultValueMap(DynamicObject etlTaskInfo) {
        Map<String, String> defaultValueMap = new HashMap<>(16);
        String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(etlTaskInfo);
        String tarColumnName = EtlMappingHelper.getTarMappingField(etlTaskInfo, "tar_column");
        String fixedValueColumnName = EtlMappingHelper.getTarMappingField(etlTaskInfo, "fixed_value");
        DynamicObjectCollection mappingEntry = etlTaskInfo.getDynamicObjectCollection(mappingEntriesName);
        for (DynamicObject entry : mappingEntry) {
            String targetField = entry.getString(tarColumnName);
            String defaultValue = entry.getString(fixedValueColumnName);
            if (StringUtils.isNotEmpty(defaultValue) && !defaultValue.startsWith("#{")) { // 兼容param的写法
                defaultValueMap.put(targetField, defaultValue);
            }
        }
        return defaultValueMap;
    }

    /**
     * 根据以_eq或_in结尾的任务参数，生成映射到目标字段的动态过滤条件
     */
    private List<TableDataClearRange> getDynamicFilters(DynamicObject etlTaskInfo) {
        // Returns an empty list when the task has no parameters or none of them ends in _eq or
        // _in.
        List<TableDataClearRange> rangeList = new ArrayList<>(10);
        DynamicObjectCollection filters = etlTaskInfo.getDynamicObjectCollection("params");
        if (filters.isEmpty()) {
            return rangeList;
        }
        List<DynamicObject> varFilters = filters.stream().filter(f -> f.getString("param_number").endsWith("_eq") || f.getString("param_number").endsWith("_in")).collect(Collectors.toList());
        if (varFilters.isEmpty()) {
            return rangeList;
        }
        // 去除后缀部分
        Map<String, DynamicObject> paramNumberMap = varFilters.stream().collect(Collectors.toMap(k -> {
            String paramNumber = k.getString("param_number");
            return paramNumber.substring(0, paramNumber.length() - 3);
        }, v -> v, (v1, v2) -> v1));
        String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(etlTaskInfo);
        String tarColumnName = EtlMappingHelper.getTarMappingField(etlTaskInfo, "tar_column");
        String srcColumnName = EtlMappingHelper.getTarMappingField(etlTaskInfo, "src_column");
        DynamicObjectCollection mappingEntries = etlTaskInfo.getDynamicObjectCollection(mappingEntriesName);
        for (DynamicObject mapping : mappingEntries) {
            String tarColumn = mapping.getString(tarColumnName);
            String srcColumn = mapping.getString(srcColumnName);
            if (StringUtils.isNotEmpty(srcColumn)) {
                // Normalises the source column to match parameter keys, for example T.OrgNumber
                // becomes t_orgnumber.
                srcColumn = srcColumn.toLowerCase(Locale.ENGLISH);
                srcColumn = srcColumn.replace(".", "_");
            }
            // Mappings without both columns, or whose source has no matching parameter, produce no
            // condition.
            if (StringUtils.isEmpty(tarColumn) || StringUtils.isEmpty(srcColumn) || !paramNumberMap.containsKey(srcColumn)) {
                continue;
            }
            TableDataClearRange range = new TableDataClearRange();
            range.setField(tarColumn);
            String paramType = paramNumberMap.get(srcColumn).getString("param_type");
            String epmDataType = DataModelFieldDataTypeEnum.iscxToEpdmType(paramType);
            // The parameter type is converted to the EPDM type and back, then uppercased to match
            // the type names used elsewhere in the script.
            range.setDataType(DataModelFieldDataTypeEnum.epdmToIscxType(epmDataType).toUpperCase(Locale.ENGLISH));
            range.setCompareType(getCompareTypeFromNumber(paramNumberMap.get(srcColumn).getString("param_number")));
            // Rebuilds the original parameter name from the compare type. For example, source
            // org_number with compare "in" gives $stream.params.org_number_in.
            String endSign = "in".equals(range.getCompareType()) ? "_in" : "_eq";
            range.setValue("$stream.params." + srcColumn + endSign);
            rangeList.add(range);
        }
        return rangeList;
    }

    /**
     * Only the first <% %> marker in each value is replaced, and any text around it is kept. For
     * example, "<%org_number%>" becomes $stream.params.org_number, and "x<%a%>y" becomes
     * x$stream.params.ay.
     */
    private List<TableDataClearRange> getRefParamValues(List<TableDataClearRange> rangeList) {
        List<TableDataClearRange> refParamList = new ArrayList<>(10);
        for (TableDataClearRange range : rangeList) {
            String paramValue = range.getParamValue();
            if (StringUtils.isEmpty(paramValue)) {
                continue;
            }
            int start = paramValue.indexOf("<%");
            int end = paramValue.indexOf("%>");
            // A value missing either marker yields no condition.
            if (start == -1 || end == -1) { // 格式不合法
                continue;
            }
            String refParam = paramValue.substring(start + 2, end);
            // &org_number=$stream.params.org_number&
            refParam = paramValue.substring(0, start) + "$stream.params." + refParam + paramValue.substring(end + 2);
            TableDataClearRange refParamRange = new TableDataClearRange();
            refParamRange.setField(range.getField());
            refParamRange.setName(range.getName());
            // The data type is uppercased to match the types produced by getDynamicFilters.
            refParamRange.setDataType(range.getDataType().toUpperCase(Locale.ENGLISH));
            refParamRange.setCompareType(range.getCompareType());
            refParamRange.setValue(refParam);
            refParamList.add(refParamRange);
        }
        return refParamList;
    }

    /**
     * Returns an empty string for any other suffix. getDynamicFilters only passes names ending in
     * _eq or _in.
     */
    private String getCompareTypeFromNumber(String paramNumber) {
        if (paramNumber.endsWith("_eq")) {
            return "=";
        } else if (paramNumber.endsWith("_in")) {
            return "in";
        }
        return "";
    }
}
