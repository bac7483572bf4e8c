/*
 * Builds a script that turns one query result row, whose entry fields hold lists, into one row per
 * entry line. It reads the source data model's fields to learn which names are entries. It then
 * splits the task's result fields into head fields and entry fields by the prefix before the first
 * dot. The script copies head fields into every row and puts the i-th value of each entry field
 * into row i. The set of entry names is computed once per instance and cached.
 */
package kd.epm.epdm.business.etl.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

/**
 * 实体查询结果中分录字段为多值（每个分录行一个值），转换脚本把一行拆成每个分录行一行，
 * 每行的分录字段只保留该分录行的值（单元素列表，映射时取第一个 [1]）。
 */
public class EntityConvertToScriptService {

    private static final String ENTRIES_TYPE = "ENTRIES";

    private final DynamicObject etlTaskInfo;

    /**
     * Null until the first call to getEntriesNameSet, which fills it.
     */
    private Set<String> entriesNameSet;

    private EntityConvertToScriptService(DynamicObject etlTaskInfo) {
        this.etlTaskInfo = etlTaskInfo;
    }

    public static EntityConvertToScriptService getInstance(DynamicObject etlTaskInfo) {
        return new EntityConvertToScriptService(etlTaskInfo);
    }

    /**
     * 来源实体模型的分录名
     */
    public Set<String> getEntriesNameSet() {
        // The set is cached after the first call even when it is empty, so this instance does not
        // see later changes to the task or the model.
        if (entriesNameSet != null) {
            return entriesNameSet;
        }
        entriesNameSet = new HashSet<>(4);
        DynamicObject dataModelSrc = etlTaskInfo.getDynamicObject("datamodesrc");
        // Without a source data model no field counts as an entry, so isNeedToConvert returns
        // false.
        if (dataModelSrc == null) {
            return entriesNameSet;
        }
        JSONArray fields = DataModelServiceHelper.get().getDataModelFields(dataModelSrc.getLong("id"));
        if (fields != null) {
            for (Object obj : fields) {
                JSONObject field = (JSONObject) obj;
                // Fields whose data_type is ENTRIES, in any case, add their field name as an entry
                // name.
                if (ENTRIES_TYPE.equalsIgnoreCase(field.getString("data_type"))) {
                    entriesNameSet.add(field.getString("field"));
                }
            }
        }
        return entriesNameSet;
    }

    /**
     * 查询字段中有分录字段（如 entry.amount）时需要转换
     */
    public boolean isNeedToConvert() {
        return !splitFields(true).isEmpty();
    }

    /**
     * 生成转换脚本，输入行为 params，返回拆分后的行
     */
    public String genScript() {
        List<String> entryFields = splitFields(true);
        List<String> headFields = splitFields(false);
        String tsField = etlTaskInfo.getString("ts_field");
        // The timestamp field is added to the head fields when it is not already queried, so every
        // split row carries it.
        if (tsField != null && !tsField.isEmpty() && !headFields.contains(tsField) && !entryFields.contains(tsField)) {
            headFields.add(tsField);
        }
        StringBuilder sbd = new StringBuilder();
        sbd.append("var n=0;\n").append("var v=null;\n");
        // 分录行数取各分录字段值个数的最大值
        for (String field : entryFields) {
            sbd.append("v=params[\"").append(field).append("\"];\n");
            sbd.append("if(v!=null && v.length>n){n=v.length;}\n");
        }
        // A row with no entry values is returned unchanged as a single-element list.
        sbd.append("if(n==0){return [params];}\n");
        sbd.append("var list=[];\n");
        sbd.append("for(var i=0;i<n;i++){\n");
        sbd.append("  var row={};\n");
        for (String field : headFields) {
            sbd.append("  row[\"").append(field).append("\"]=params[\"").append(field).append("\"];\n");
        }
        for (String field : entryFields) {
            sbd.append("  v=params[\"").append(field).append("\"];\n");
            // An entry field shorter than n is left out of later rows: with a.x holding 3 values
            // and a.y holding 1, rows 2 and 3 get only a.x.
            sbd.append("  if(v!=null && i<v.length){row[\"").append(field).append("\"]=[v[i]];}\n");
        }
        sbd.append("  list+=row;\n");
        sbd.append("}\n");
        sbd.append("return list;");
        return sbd.toString();
    }

    /**
     * 查询字段中的分录字段（entry=true）或表头字段
     */
    private List<String> splitFields(boolean entry) {
        List<String> result = new ArrayList<>(16);
        DynamicObjectCollection resultFields = etlTaskInfo.getDynamicObjectCollection("result_fields");
        if (resultFields == null || resultFields.isEmpty()) {
            return result;
        }
        Set<String> entries = getEntriesNameSet();
        for (DynamicObject resultField : resultFields) {
            String fieldName = resultField.getString("field_name");
            if (fieldName == null || fieldName.isEmpty()) {
                continue;
            }
            int dot = fieldName.indexOf('.');
            // Only a prefix before the dot that names a known entry marks an entry field:
            // "entry.amount" is an entry field when "entry" is in the set, while "amount" and
            // ".amount" (dot at 0) are head fields.
            boolean isEntry = dot > 0 && entries.contains(fieldName.substring(0, dot));
            if (isEntry == entry) {
                result.add(fieldName);
            }
        }
        return result;
    }
}
