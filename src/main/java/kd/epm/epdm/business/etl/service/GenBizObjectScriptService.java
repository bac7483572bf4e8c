/*
 * Generates the text of a script that the integration engine runs to pull rows through the
 * fetch-scheme API, and picks the script shape by the task's business object. Vouchers are read in
 * pages of a fixed size. Aging, cash flow and subject balance loop over a Cartesian product of
 * filter-column values. Any other object gets one unpaged query. Each script uses names it does
 * not declare, such as params, api_query, $src and Streaming, sends a map of taskNumber and
 * JSON-encoded params, and turns each row array into a map keyed by the response keys. Java
 * strings enter the script only as quoted literals built with escapeJs.
 */
package kd.epm.epdm.business.etl.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.epm.epdm.business.di.enums.BizObjectEnum;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.CompareTypeEnum;

/**
 * 数据集成方案脚本创建服务
 */
public class GenBizObjectScriptService {
    /**
     * @param etlTaskInfo 取数方案单据头
     * @return 取数脚本
     */
    public String genScript(DynamicObject etlTaskInfo) {
        // The number is embedded in the script and sent with every query as taskNumber.
        String taskNumber = etlTaskInfo.getString("number");// 取数方案编码
        String bizObject = etlTaskInfo.getString("bizobject");
        if(BizObjectEnum.GENERAL_VOUCHER.getValue().equals(bizObject)) {
            return genVoucherPagingScript(taskNumber);
        }
        if(BizObjectEnum.GENERAL_AGING.getValue().equals(bizObject)) {
            // Aging splits by both org and account number, so each org-account pair is queried
            // separately.
            return genStreamingCartesianScript(etlTaskInfo, taskNumber,
                    Arrays.asList("org.number", "account.number"));
        }
        if(BizObjectEnum.CASH_FLOW.getValue().equals(bizObject)) {
            // Cash flow, like subject balance below, splits by org only.
            return genStreamingCartesianScript(etlTaskInfo, taskNumber,
                    Collections.singletonList("org.number"));
        }
        if(BizObjectEnum.SUBJECT_BALANCE.getValue().equals(bizObject)) {
            // 科目余额表要流式笛卡尔积
            return genStreamingCartesianScript(etlTaskInfo, taskNumber,
                    Collections.singletonList("org.number"));
        }
        // Any other value, including a missing bizobject, falls through to a single query.
        return genSimpleScript(taskNumber);
    }

    // ===================== 凭证分录分批查询 =====================

    private String genVoucherPagingScript(String taskNumber) {
        // The script-level vars keep their values across calls of the Streaming body, which
        // returns one row map per call and null to end. After each fetched batch, start grows by
        // size, so batch_start runs 0, 100000, 200000 and so on.
        StringBuilder sb = new StringBuilder();
        sb.append("var taskNumber=\"").append(escapeJs(taskNumber)).append("\";\n");
        sb.append("var result=null;\n");
        sb.append("var rowIndex=0;\n");
        sb.append("var start=0;\n");
        sb.append("var size=100000;\n");
        sb.append("return Streaming({\n");
        sb.append("    if(!result){\n");
        // The stream ends when a call returns null or an empty batch, which is past the last row.
        sb.append("        while(true){\n");
        sb.append("            result=invoke_readdata(start,taskNumber,params,api_query,$src);\n");
        sb.append("            if(!result||result.data.dataList.length==0){return null;}\n");
        sb.append("            start=start+size;\n");
        // Empty batches have already returned null above, so this break is taken on the first pass
        // and the loop makes one call per refill.
        sb.append("            if(result.data.dataList.length>0){break;}\n");
        sb.append("        }\n");
        sb.append("    }\n");
        sb.append("    var keys=result.data.keys;\n");
        sb.append("    var datas=result.data.dataList;\n");
        sb.append("    var item=datas[rowIndex++];\n");
        // Taking the last row of a batch clears result, so the next call fetches the page at the
        // already advanced start.
        sb.append("    if(rowIndex>=datas.length){result=null;rowIndex=0;}\n");
        sb.append("    return castdata(item,keys);\n");
        sb.append("});\n");
        sb.append("function invoke_readdata(start,taskNumber,params,src_service,$src){\n");
        sb.append("    var params_map={};\n");
        // Caller params are copied rather than changed, and batch_start is set last so it replaces
        // any caller value of that name.
        sb.append("    for(var k:params){params_map[k]=params[k];}\n");
        sb.append("    params_map[\"batch_start\"]=start;\n");
        sb.append("    var params_str=String.FormatJson(params_map);\n");
        sb.append("    var query_map={\"taskNumber\":taskNumber,\"params\":params_str};\n");
        sb.append("    var api_result=src_service(query_map);\n");
        sb.append("    if(api_result==null||api_result.data==null){return null;}\n");
        sb.append("    var keys=api_result.data.keys;\n");
        sb.append("    var datas=api_result.data.dataList;\n");
        sb.append("    if(keys==null||datas==null){return null;}\n");
        sb.append("    return api_result;\n");
        sb.append("}\n");
        sb.append("function castdata(row,keys){\n");
        sb.append("    var map={};\n");
        // Pairs keys and row by position, so keys ["org","amt"] and row ["A01",5] give
        // {org:"A01",amt:5}.
        sb.append("    for(var i=0;i<keys.length;i++){map[keys[i]]=row[i];}\n");
        sb.append("    return map;\n");
        sb.append("}\n");
        return sb.toString();
    }

    // ===================== 流式笛卡尔积（按特殊字段循环） =====================

    /**
     * 生成Streaming规范的流式笛卡尔积脚本
     *
     * 核心流程：
     * 1. 按过滤条件区分固定参数、循环参数与动态参数
     * 2. 对循环参数的取值展开笛卡尔积，逐个组合调用取数方案API
     * 3. 按行依次返回结果，当前组合的数据读完后再读取下一组合
     *
     * @param etlTaskInfo 取数方案单据头
     * @param taskNumber 取数方案编码
     * @param loopFilterColumns 需要分批循环的字段栏位列表
     * @return Streaming流式脚本
     */
    private String genStreamingCartesianScript(DynamicObject etlTaskInfo, String taskNumber,
                                                List<String> loopFilterColumns) {
        // Each filter row lands in up to two of three maps. Fixed filters add their values to
        // fixedParams by column and, for a loop column with a compare, also a loop key. Variable
        // filters with a compare become a loop key or a dynamic key, both keyed by the parameter
        // number from getParamNumber and mapped back to the column.
        DynamicObjectCollection filters = etlTaskInfo.getDynamicObjectCollection("filters");
        // Insertion order fixes the order of loop keys and so the nesting order of the product.
        Map<String, String> loopKeyToFC = new LinkedHashMap<>();
        Map<String, String> dynKeyToFC = new LinkedHashMap<>();
        Map<String, List<String>> fixedParams = new LinkedHashMap<>();
        if (filters != null) {
            for (DynamicObject filter : filters) {
                String filterColumn = filter.getString("filter_column");
                String filterCompare = filter.getString("filter_compare");
                // Only Boolean TRUE marks a variable filter, so a null flag counts as fixed.
                boolean isvar = Boolean.TRUE.equals(filter.get("isvar"));
                if (StringUtils.isEmpty(filterColumn)) {
                    continue;
                }
                if (!isvar) {
                    String fixedValue = filter.getString("filter_value_fixed");
                    if (fixedValue != null) {
                        CompareTypeEnum compareType = CompareTypeEnum.get(filterCompare);
                        // IN and NOT_IN values are split on commas, so "A,B" gives ["A","B"].
                        // Other compares, and an empty value, keep the string as one element.
                        if ((compareType == CompareTypeEnum.IN || compareType == CompareTypeEnum.NOT_IN)
                                && StringUtils.isNotEmpty(fixedValue)) {
                            fixedParams.put(filterColumn, Arrays.asList(fixedValue.split(",")));
                        } else {
                            fixedParams.put(filterColumn,
                                    Collections.singletonList(fixedValue));
                        }
                    }
                    // Registering a fixed loop column as a loop key makes the script iterate over
                    // its fixed values one at a time instead of sending them together.
                    if (loopFilterColumns.contains(filterColumn)
                            && !StringUtils.isEmpty(filterCompare)) {
                        String paramKey = EPDMETLTaskHelper.getParamNumber(filterColumn, filterCompare);
                        loopKeyToFC.put(paramKey, filterColumn);
                    }
                    continue;
                }
                // A variable filter without a compare produces no parameter at all.
                if (StringUtils.isEmpty(filterCompare)) {
                    continue;
                }
                String paramKey = EPDMETLTaskHelper.getParamNumber(filterColumn, filterCompare);
                // Variable loop columns get their values at run time from params under the
                // parameter key.
                if (loopFilterColumns.contains(filterColumn)) {
                    loopKeyToFC.put(paramKey, filterColumn);
                } else {
                    dynKeyToFC.put(paramKey, filterColumn);
                }
            }
        }
        
        StringBuilder sb = new StringBuilder();

        // Embeds the four maps as literals that the runtime code below reads.
        sb.append("var taskNumber=\"").append(escapeJs(taskNumber)).append("\";\n");
        sb.append("var loopKeys=[");
        appendJsonStringArray(sb, loopKeyToFC.keySet());
        sb.append("];\n");
        sb.append("var loopKeyToFC=");
        appendJsonStringMap(sb, loopKeyToFC);
        sb.append(";\n");
        sb.append("var dynKeyToFC=");
        appendJsonStringMap(sb, dynKeyToFC);
        sb.append(";\n");
        sb.append("var fixedParams=");
        appendJsonStringMapWithArrayValues(sb, fixedParams);
        sb.append(";\n");

        sb.append("var keyValuesList=[];\n");
        sb.append("for(var i=0;i<loopKeys.length;i++){\n");
        sb.append("    var _k=loopKeys[i];\n");
        sb.append("    var _fc=loopKeyToFC[_k];\n");
        // A fixed list for the column wins over the caller's value for the parameter key.
        sb.append("    keyValuesList[i]=(fixedParams[_fc]!=null?fixedParams[_fc]:params[_k]);\n");
        sb.append("}\n");
        // Loop keys k1,k2 with values [A,B] and [X] give [{k1:A,k2:X},{k1:B,k2:X}].
        sb.append("var cartesianList=buildCartesian(keyValuesList,loopKeys);\n");
        sb.append("var index=0;\n");
        sb.append("var result=null;\n");
        sb.append("var rowIndex=0;\n");

        sb.append("return Streaming({\n");
        sb.append("    if(!result){\n");
        // Each refill walks forward through combinations, skipping those with empty data, until
        // one has rows or a call returns null. The null check below then ends the stream, and it
        // does the same when the last combination is empty.
        sb.append("        if(cartesianList&&cartesianList.length>0){\n");
        sb.append("            while(index<cartesianList.length){\n");
        sb.append("                var combination=cartesianList[index++];\n");
        sb.append("                result=invoke_readdata(combination,taskNumber,params,api_query,$src,fixedParams,dynKeyToFC,loopKeyToFC);\n");
        sb.append("                if(!result||result.data.dataList.length>0){break;}\n");
        sb.append("            }\n");
        sb.append("        }else if(index++==0){\n");
        // Reached when the product is empty, e.g. a loop key with no values. A single query is
        // then made without loop parameters, on the first call only.
        sb.append("            result=invoke_readdata(null,taskNumber,params,api_query,$src,fixedParams,dynKeyToFC,loopKeyToFC);\n");
        sb.append("        }\n");
        // Reset on every refill so reading restarts at row 0 of the new result.
        sb.append("        rowIndex=0;\n");
        sb.append("    }\n");
        sb.append("    if(!result||result.data.dataList.length==0){return null;}\n");
        sb.append("    var keys=result.data.keys;\n");
        sb.append("    var datas=result.data.dataList;\n");
        sb.append("    var item=datas[rowIndex++];\n");
        sb.append("    if(rowIndex>=datas.length){result=null;}\n");
        sb.append("    return castdata(item,keys);\n");
        sb.append("});\n");

        //buildCartesian，展开笛卡尔积
        sb.append("function buildCartesian(keyValuesList,loopKeys){\n");
        // Starts from one empty combination and multiplies by each key's values. The index
        // j*values.length+m keeps earlier keys varying slowest, so [[A,B],[X,Y]] gives AX, AY, BX,
        // BY. A key with no values empties the product.
        sb.append("    var result=[[]];\n");
        // With no loop keys this returns [[]] rather than objects. That is one empty combination,
        // so exactly one query is made and it adds no loop parameters.
        sb.append("    if(loopKeys.length==0)return result;\n");
        sb.append("    for(var i=0;i<keyValuesList.length;i++){\n");
        sb.append("        var values=keyValuesList[i];\n");
        sb.append("        var newResult=[];\n");
        sb.append("        for(var j=0;j<result.length;j++){\n");
        sb.append("            var existing=result[j];\n");
        sb.append("            for(var m=0;m<values.length;m++){\n");
        sb.append("                var copy=[];\n");
        sb.append("                for(var n=0;n<existing.length;n++){copy[n]=existing[n];}\n");
        sb.append("                copy[existing.length]=values[m];\n");
        sb.append("                newResult[j*values.length+m]=copy;\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("        result=newResult;\n");
        sb.append("    }\n");
        // Turns each positional combination into an object keyed by loop key.
        sb.append("    var objList=[];\n");
        sb.append("    for(var i=0;i<result.length;i++){\n");
        sb.append("        var combo=result[i];\n");
        sb.append("        var obj={};\n");
        sb.append("        for(var j=0;j<loopKeys.length;j++){obj[loopKeys[j]]=combo[j];}\n");
        sb.append("        objList[i]=obj;\n");
        sb.append("    }\n");
        sb.append("    return objList;\n");
        sb.append("}\n");

        // invoke_readdata：内部组装params_map
        // combination为map，流程如下：
        // 固定过滤参数 → 条件动态参数 → 循环参数（从combination中提取）
        sb.append("function invoke_readdata(combination,taskNumber,params,src_service,$src,fixedParams,dynKeyToFC,loopKeyToFC){\n");
        // params_map is keyed by column, so a later step overwrites an earlier one for the same
        // column. A looped column with fixed values [A,B] is therefore sent as [A], then as [B].
        sb.append("    var params_map={};\n");
        // 第一步：固定过滤参数
        sb.append("    for(var k:fixedParams){params_map[k]=fixedParams[k];}\n");
        // 第二步：条件动态参数，有传值时用传入值覆盖
        sb.append("    for(var k:dynKeyToFC){if(params[k]!=null){params_map[dynKeyToFC[k]]=params[k];}}\n");
        // 第三步：循环参数，从combination中提取
        sb.append("    if(combination){\n");
        sb.append("        for(var key:combination){\n");
        // 通过 loopKeyToFC（参数key→字段栏位）反查字段栏位，因为Java端将字段栏位转换为了参数key
        sb.append("            var fc=loopKeyToFC[key];\n");
        // 通过参数key（组合结果中的key）获取当前组合中的单值
        sb.append("            var singleValue=combination[key];\n");
        // 将单个值包装成数组，并放入params_map
        sb.append("            var arr=[];arr[0]=singleValue;\n");
        // A one-element array keeps the same shape as the fixed-parameter lists.
        sb.append("            params_map[fc]=arr;\n");
        sb.append("        }\n");
        sb.append("    }\n");
        // 序列化为json，调用取数方案API
        sb.append("    var params_str=String.FormatJson(params_map);\n");
        sb.append("    var query_map={\"taskNumber\":taskNumber,\"params\":params_str};\n");
        sb.append("    var api_result=src_service(query_map);\n");
        // A null here makes the Streaming body end the stream.
        sb.append("    if(api_result==null||api_result.data==null){return null;}\n");
        sb.append("    var keys=api_result.data.keys;\n");
        sb.append("    var datas=api_result.data.dataList;\n");
        sb.append("    if(keys==null||datas==null){return null;}\n");
        sb.append("    return api_result;\n");
        sb.append("}\n");

        // 字段映射castdata
        sb.append("function castdata(row,keys){\n");
        sb.append("    var map={};\n");
        sb.append("    for(var i=0;i<keys.length;i++){map[keys[i]]=row[i];}\n");
        sb.append("    return map;\n");
        sb.append("}\n");

        return sb.toString();
    }

    /**
     * Sends the caller's params unchanged in one call and returns all rows at once as a list. The
     * list is empty when the response, keys or data are missing.
     */
    private String genSimpleScript(String taskNumber) {
        StringBuilder sbf = new StringBuilder();
        sbf.append("var params_map=params;\n");
        sbf.append("var params_str=String.FormatJson(params_map);\n");
        sbf.append("var query_map={\"taskNumber\":\"").append(escapeJs(taskNumber)).append("\",\"params\":params_str};\n");
        sbf.append("var api_result=api_query(query_map);\n");
        sbf.append("var list=[];\n");
        sbf.append("if(api_result==null||api_result.data==null){return list;}\n");
        sbf.append("var keys=api_result.data.keys;\n");
        sbf.append("var datas=api_result.data.dataList;\n");
        sbf.append("if(keys==null||datas==null){return list;}\n");
        sbf.append("for(var row:datas){\n");
        sbf.append("    var map={};\n");
        sbf.append("    for(var i=0;i<keys.length;i++){\n");
        sbf.append("        map[keys[i]]=row[i];\n");
        sbf.append("    }\n");
        sbf.append("    list+=map;\n");
        sbf.append("}\n");
        sbf.append("return list;\n");
        return sbf.toString();
    }

    // ===================== JavaScript格式化工具方法 =====================

    /**
     * 生成JavaScript字符串数组字面量
     */
    private void appendJsonStringArray(StringBuilder sb, Iterable<String> keys) {
        // A comma goes before every element but the first. An empty input writes nothing, so the
        // caller's brackets form [].
        boolean first = true;
        for (String key : keys) {
            if (!first) {
                sb.append(",");
            }
            sb.append("\"").append(escapeJs(key)).append("\"");
            first = false;
        }
    }

    /**
     * 生成JavaScript对象字面量（value为数组）
     */
    private void appendJsonStringMapWithArrayValues(StringBuilder sb, Map<String, List<String>> map) {
        // Each value is written with a trailing comma, which the closing bracket then overwrites.
        // Column org with values A and B gives {"org":["A","B"]}, and an empty list gives [].
        sb.append("{");
        boolean first = true;
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            if (!first) {
                sb.append(",");
            }
            sb.append("\"").append(escapeJs(entry.getKey())).append("\":");
            sb.append("[");
            for (String value : entry.getValue()) {
                sb.append("\"").append(escapeJs(value)).append("\",");
            }
            // 去掉最后一个逗号
            if (entry.getValue().isEmpty()) {
                sb.append(']');
            } else {
                sb.setCharAt(sb.length() - 1, ']');
            }
            first = false;
        }
        sb.append("}");
    }

    /**
     * 生成JavaScript对象字面量
     */
    private void appendJsonStringMap(StringBuilder sb, Map<String, String> map) {
        // Uses the same comma rule as the array writer, and an empty map gives {}.
        sb.append("{");
        boolean first = true;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!first) {
                sb.append(",");
            }
            sb.append("\"").append(escapeJs(entry.getKey())).append("\":\"");
            sb.append(escapeJs(entry.getValue())).append("\"");
            first = false;
        }
        sb.append("}");
    }

    /**
     * JavaScript字符串转义
     */
    private String escapeJs(String s) {
        // Null becomes an empty string. Backslashes are doubled before quotes are escaped, so the
        // backslash added for a quote is not doubled again: a"b\ becomes a\"b\\.
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
