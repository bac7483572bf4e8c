/*
 * Builds a script that asks a multidimensional data service for the cube data of one model and
 * flattens the answer into row maps. genScript resolves the app number and model number from the
 * task and takes filter dimensions from getFilterMap. It drops year, period and, for the CM app,
 * scenario from those filters because they go into fixDim instead. Every dimension value in the
 * request is a params expression read at run time, while app, model and dimension names are
 * written in as literals.
 */
package kd.epm.epdm.business.etl.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.form.EpdmDsMultiEnum;

/**
 * 数据源生成脚本（其他数据源）
 */
public class  GenWebapiScriptService {
    /**
     * @param etlTaskInfo 取数方案单据
     * @param yearMember 年度
     * @param periodMember 期间
     * @param scenarioMember 场景（预算时使用）
     * @return 取数脚本
     */
    public String genScript(DynamicObject etlTaskInfo, String yearMember, String periodMember, String scenarioMember) {

        String app = getApp(etlTaskInfo);
        String cubeNum = getCubeNum(etlTaskInfo, app);
        // Keys are API parameter names, and values are the original-case result field names.
        Map<String, String> filterMap = getFilterMap(etlTaskInfo);
        // 年期间过滤参数移除
        filterMap.remove(yearMember);
        filterMap.remove(periodMember);
        // 如果是预算过滤参数, 再移除场景字段
        if(AppTypeEnum.CM.getAppNum().equals(app)) {
            filterMap.remove(scenarioMember);
        }
        // todo 以下代码待优化, 最好改为在调用时由JSON工具类转成JSON
        StringBuilder sbf = new StringBuilder();
        sbf.append("var params_data={");
        // 请求参数appNum和modelNum
        // {"appNum":"d6ec","modelNum":"Model","parmas":{"fixDim":{"Year":"2024"},"filters":[]}};
        sbf.append("  \"appNum\":\"").append(app).append("\",");
        sbf.append("  \"modelNum\":\"").append(cubeNum).append("\",");
        sbf.append("  \"parmas\":{");

        if(EPDMETLTaskHelper.isBgmd(app)) {
            sbf.append("    \"bizModelNumber\":\"").append(EPDMETLTaskHelper.getBizModelNumber(etlTaskInfo)).append("\",");
        }
        sbf.append("    \"fixDim\":{");
        // Values are script expressions, not literals, so yearMember "fy" yields "Year":params.fy.
        sbf.append("      \"Year\":params.").append(yearMember).append(",");
        sbf.append("      \"Period\":params.").append(periodMember);
        if(AppTypeEnum.CM.getAppNum().equals(app)) {
            sbf.append(",");
            sbf.append("      \"Scenario\":params.").append(scenarioMember);
        }
        sbf.append("    },");
        sbf.append("    \"filters\":[");
        // Counts entries so that no comma follows the last filter. With three filters, commas
        // follow the first two.
        int i = 0;
        for(Map.Entry<String, String> entry : filterMap.entrySet()) {
            sbf.append("      {");
            // dim uses the original-case field name while val reads the parameter by its key, and
            // scope is always "50".
            sbf.append("        \"dim\":\"").append(entry.getValue()).append("\",");
            sbf.append("        \"scope\":\"50\",");
            sbf.append("        \"val\":").append("params.").append(entry.getKey());
            sbf.append("      }");
            // 最后一行不写逗号
            if(i < filterMap.size() - 1) {
                sbf.append(",");
            }
            i++;
        }
        sbf.append("    ],");
        sbf.append("    \"includeNull\":false,");
        sbf.append("    \"excludeDynaData\":false,");
        sbf.append("    \"includeName\":false");
        sbf.append("  }");
        sbf.append("};");
        sbf.append("var api_result= api_query(params_data);");
        sbf.append("var list=[];");
        sbf.append("if(api_result == null || api_result.data == null){");
        sbf.append("  return list;");
        sbf.append("}");
        // Each data row lists dimension values in dimension order and then the amount, read as
        // fmoney at index length. Dimensions [Entity,Account] and row [E1,A1,100] give
        // {Entity:E1,Account:A1,fmoney:100}.
        sbf.append("var key_list=api_result.data.dimension;");
        sbf.append("var value_list=api_result.data.datas;");
        // 循环
        sbf.append("for(var items:value_list){");
        sbf.append("  var map={};");
        sbf.append("  var length=key_list.length;");
        sbf.append("  for(var i=0;i<length;i++){");
        sbf.append("    var key=key_list[i];");
        sbf.append("    var value=items[i];");
        sbf.append("    var value=items[i];");
        sbf.append("    map[key]=value;");
        sbf.append("  }");
        sbf.append("  map.fmoney=items[length];");
        sbf.append("  list+=map;");
        sbf.append("}");
        sbf.append("return list;");
        return sbf.toString();
    }

    private Map<String, String> getFilterMap(DynamicObject etlTaskInfo) {

        // key是小写的
        Map<String, String> allDimMap = new HashMap<>(16);
        DynamicObjectCollection dims = etlTaskInfo.getDynamicObjectCollection("api_result");
        dims.forEach(dim -> {
            allDimMap.put(dim.getString("result_field_name").toLowerCase(Locale.ROOT), dim.getString("result_field_name"));
        });

        // 筛选参数 key是paramname
        Map<String, String> filterMap = new HashMap<>(16);
        DynamicObjectCollection params = etlTaskInfo.getDynamicObjectCollection("api_param");
        for(DynamicObject param : params) {
            String fieldName = param.getString("param_field_name");
            if(allDimMap.containsKey(fieldName)) {
                filterMap.put(fieldName, allDimMap.get(fieldName));
            }
        }
        return filterMap;
    }

    private String getApp(DynamicObject etlTaskInfo) {
        DynamicObject linkSrc = etlTaskInfo.getDynamicObject("linksrc");
        // For the system's own source the app comes from appsrc; otherwise it comes from the
        // multi-data-source record.
        if(EPDMETLTaskHelper.isSelf(linkSrc)) {
            return etlTaskInfo.getString("appsrc");
        }
        // 数据源的app单独处理
        DynamicObject multiDsSrc = etlTaskInfo.getDynamicObject("multidssrc");
        return multiDsSrc.getString("app");
    }

    /**
     * Apps not matched by isBgmd use getCubeNumSrc. Otherwise an own source uses the model's
     * shownumber, and an external one reloads the full epdm_ds_multi record by id to read its
     * model number.
     */
    protected String getCubeNum(DynamicObject etlTaskInfo, String app) {
        DynamicObject linkSrc = etlTaskInfo.getDynamicObject("linksrc");
        boolean isBgmd = EPDMETLTaskHelper.isBgmd(app);
        if(!isBgmd) {
            return EPDMETLTaskHelper.getCubeNumSrc(etlTaskInfo);
        }
        // 如果是本系统
        if(EPDMETLTaskHelper.isSelf(linkSrc)) {
            DynamicObject model = etlTaskInfo.getDynamicObject("modelsrc");
            return model.getString("shownumber");
        } else {
            DynamicObject multiDs = etlTaskInfo.getDynamicObject("multidssrc");
            DynamicObject multiDsFull = BusinessDataServiceHelper.loadSingle(multiDs.getLong("id"), "epdm_ds_multi");
            return multiDsFull.getString(EpdmDsMultiEnum.modelnum.s());
        }
    }
}
