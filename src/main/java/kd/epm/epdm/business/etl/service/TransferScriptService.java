/*
 * Builds fragments of transfer script that fill system columns on the target record or flag result
 * rows to skip. Each public method returns either a newline-prefixed statement or an empty string,
 * so a caller can concatenate all of them without checks. The record prefix comes from the task's
 * batchscpt value: "_tars." when D.x accepts it, otherwise "tar.". The primary key, batch number,
 * collect task and create time fragments are emitted only when the target data model has the
 * matching column. The filter fragment is built from the JSON stored in the task's
 * result_filter_script_tag.
 */
package kd.epm.epdm.business.etl.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.EtlUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlMappingHelper;
import kd.epm.epdm.business.etl.helper.EtlResultFilterHelper;
import kd.epm.epdm.business.etl.vo.ResultFilterRange;

public class TransferScriptService {

    /**
     * The service holds no state, so a new instance per call behaves the same as a shared one.
     */
    public static TransferScriptService get() {
        return new TransferScriptService();
    }

    /**
     * Every fragment takes its prefix from here, and the filter condition is built with the same
     * flag, so generated statements and conditions always refer to the same record variable.
     */
    private String getTarString(DynamicObject taskInfo) {
        if (D.x(taskInfo.get("batchscpt"))) {
            return "_tars.";
        } else {
            return "tar.";
        }
    }

    /**
     * Returns empty when the task names no system key field or when the target model has no PK
     * fields.
     */
    public String sysPrimaryScript(DynamicObject taskInfo) {
        String sysPkField = EPDMETLTaskHelper.getSysPKField(taskInfo);
        if (StringUtils.isEmpty(sysPkField)) {
            return "";
        }
        // 目标模型
        DynamicObject targetDataModel = EPDMETLTaskHelper.getTargetDataModel(taskInfo);
        // Restricts the preset-field query to the target model's own field rows.
        QFilter filter = new QFilter(EpdmDmPresetEnum.datamodel.s(), "=", targetDataModel.getLong("id"));
        DynamicObjectCollection fields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter});
        // 目标表位置的PK字段
        Set<String> fieldSet = EtlUtil.getPkFields(fields);
        if (fieldSet.isEmpty()) {
            return ""; // 如果目标模型没有PK字段，就无需特殊处理
        }
        // Sorting fixes the key order regardless of the Set's iteration order, so the same PK set
        // always yields the same hash expression.
        String[] keys = fieldSet.toArray(new String[0]);
        Arrays.sort(keys);

        // The separator puts a literal underscore between key values. For example, keys {fyear,
        // forg} sort to forg, fyear and give tar.forg+"_"+tar.fyear, which is hashed twice with
        // different fixed suffixes and joined by "_".
        StringJoiner pkFields = new StringJoiner("+\"_\"+");
        for (String key : keys) {
            pkFields.add(getTarString(taskInfo) + key);
        }
        // sys_primary = Hash.MD5(X + 后缀1) + "_" + Hash.MD5(X + 后缀2);
        StringBuffer sbf = new StringBuffer();
        sbf.append("\n")
                .append(getTarString(taskInfo)).append(sysPkField).append(" = ")
                .append("Hash.MD5(").append(pkFields).append("+\"_Acme is the best in China\"").append(")").append("+\"_\"+")
                .append("Hash.MD5(").append(pkFields).append("+\"_Acme is the best in the world\"").append(")")
                .append(";");
        return sbf.toString();
    }

    public String batchNoScript(DynamicObject taskInfo) {
        // 脚本模板
        StringBuilder defaultBatchNoScript = new StringBuilder();
        // Assigns the running stream's id, so every row loaded in one run carries the same batch
        // number.
        defaultBatchNoScript.append("\n").append(getTarString(taskInfo)).append("fbatchno=$stream.stream_id");
        // 判断目标模型存在批次号字段
        if (targetDataModelHasField(taskInfo, ErTableColEnum.BATCHNO.getCode())) {
            return defaultBatchNoScript.toString();
        }
        return "";
    }

    public String collectTaskScript(DynamicObject taskInfo) {
        // 脚本模板
        StringBuilder collectTaskScript = new StringBuilder();
        // The task id is written into the script as a numeric literal.
        collectTaskScript.append("\n").append(getTarString(taskInfo)).append("fcollecttask=").append(taskInfo.getLong("id"));
        // 判断目标模型存在归集任务字段
        if (targetDataModelHasField(taskInfo, ErTableColEnum.COLLECTTASK.getCode())) {
            return collectTaskScript.toString();
        }
        return "";
    }

    public String createTimeScript(DynamicObject taskInfo) {
        // 脚本模板
        StringBuilder createTimeScript = new StringBuilder();
        createTimeScript.append("\n").append(getTarString(taskInfo)).append("fcreatetime=$stream.start_time");
        // 判断目标模型存在创建时间字段
        if (targetDataModelHasField(taskInfo, ErTableColEnum.CREATETIME.getCode())
                && !hasFieldMapping(taskInfo, ErTableColEnum.CREATETIME.getCode())) {
            return createTimeScript.toString();
        }
        return "";
    }
    /**
     * Matches the mapping's target column by exact, case-sensitive string equality.
     */
    private boolean hasFieldMapping(DynamicObject taskInfo, String fieldName){
        String mappingEntriesName = EtlMappingHelper.getSrcMappingEntriesName(taskInfo);
        DynamicObjectCollection mappingEntries = taskInfo.getDynamicObjectCollection(mappingEntriesName);
        String tarColumnName = EtlMappingHelper.getSrcMappingField(taskInfo, "tar_column");
        for (DynamicObject mapping : mappingEntries) {
            if (mapping.getString(tarColumnName).equals(fieldName)) {
                return true;
            }
        }
        return false;
    }

    private boolean targetDataModelHasField(DynamicObject taskInfo, String fieldName) {
        DynamicObject targetDataModel = EPDMETLTaskHelper.getTargetDataModel(taskInfo);
        JSONArray dataModelFields = DataModelServiceHelper.get().getDataModelFields(targetDataModel.getLong("id"));
        for (Object object : dataModelFields) {
            JSONObject jsonObject = (JSONObject) object;
            // Model field names are lowercased with Locale.ROOT before comparing, so fieldName
            // must already be lowercase to match.
            String field = jsonObject.getString("field").toLowerCase(Locale.ROOT);
            if (fieldName.equals(field)) {
                return true;
            }
        }
        return false;
    }

    public String filterResultDataScript(DynamicObject taskInfo) {
        // 行过滤：满足条件的结果行打上忽略标记
        // if(条件) {tar.#_IGNORE_TAG = true;}
        String resultFilter = taskInfo.getString("result_filter_script_tag");
        if (StringUtils.isEmpty(resultFilter)) {
            return "";
        }
        List<ResultFilterRange> rangeList = JSONUtils.parseArray(resultFilter, ResultFilterRange.class);
        // Passes the batch flag so the condition refers to the same record prefix that
        // getTarString picks.
        String scriptCompare = EtlResultFilterHelper.getFilterScriptFromEntity(rangeList, D.x(taskInfo.get("batchscpt")));
        if (StringUtils.isEmpty(scriptCompare)) {
            return "";
        }

        StringBuilder filterScript = new StringBuilder();
        // For a condition such as tar.famount < 0 this yields "if(tar.famount < 0)
        // {tar.#_IGNORE_TAG = true;}".
        filterScript.append("\n").append("if(").append(scriptCompare).append(") {")
                .append(getTarString(taskInfo)).append("#_IGNORE_TAG = true;").append("}");
        return filterScript.toString();
    }
}
