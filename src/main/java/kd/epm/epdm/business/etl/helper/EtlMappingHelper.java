/*
 * Keeps an ETL task's field mappings in one of two layouts and lets callers work with either
 * layout without checking which one is active. When the task's ischangeview flag is set, mappings
 * live in two entries: src_to_mid, whose keys have a mid_ prefix, and mid_to_tar, whose keys have
 * a mid2_ prefix. Otherwise a single mapping_entries list is used, and saveMidTableMapping
 * rebuilds the two staged entries from it through the intermediate table's field names. The name
 * helpers translate an entry name or field key into the active layout, and
 * getMappingEntriesNameByField maps a prefixed key back to its entry. The remaining methods open
 * the field picker over the intermediate data model, check whether a field belongs to it, and map
 * intermediate fields back to source fields.
 */
package kd.epm.epdm.business.etl.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.step.MappingStep;
import kd.epm.epdm.business.etl.vo.iscx.field.MappingEntry;
import kd.epm.epdm.business.etl.vo.iscx.node.FieldMapping;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EtlMappingHelper {

    /**
     * 保存中间表映射信息(根据源表和目标表映射信息生成)
     */
    public static void saveMidTableMapping(DynamicObject taskInfo) {
        // In change-view mode src_to_mid and mid_to_tar are edited directly, so they are left as
        // they are instead of being regenerated from mapping_entries.
        if (isChangeMidView(taskInfo)) {
            // 改造视图返回
            return;
        }
        // Both staged entries are cleared before the early return below, so when no field mapping
        // is generated they stay empty instead of keeping stale rows.
        DynamicObjectCollection srcToMidEntries = taskInfo.getDynamicObjectCollection("src_to_mid");
        srcToMidEntries.clear();
        DynamicObjectCollection midToTarEntries = taskInfo.getDynamicObjectCollection("mid_to_tar");
        midToTarEntries.clear();
        DynamicObjectCollection mappingEntries = taskInfo.getDynamicObjectCollection("mapping_entries");
        // Indexes mapping_entries by the lowercased intermediate-table name of each row's target
        // column, so a generated row can find its value-conversion rule. On duplicate keys the
        // first row wins: two rows whose target columns map to the same intermediate field keep
        // the earlier one.
        Map<String, DynamicObject> mappingMap = mappingEntries.stream()
                .collect(Collectors.toMap(k -> {
                    String tarCol = k.getString("tar_column");
                    // 中间表字段名称
                    String midTableFieldName = EPDMETLTaskHelper.getMidTableFieldName(taskInfo.getLong("id"), tarCol);
                    return midTableFieldName.toLowerCase(Locale.ROOT);
                }, v -> v, (e1, e2) -> e1));
        // MappingStep builds the source-to-intermediate mapping from the task. Its target columns
        // are looked up as they are in the lowercase-keyed map above.
        FieldMapping fieldMapping = (FieldMapping) new MappingStep().genStepNode(taskInfo);
        if (fieldMapping == null || fieldMapping.getMappingEntries().isEmpty()) {
            return;
        }
        for (MappingEntry mappingEntry : fieldMapping.getMappingEntries()) {
            DynamicObject srcToMid = srcToMidEntries.addNew();
            srcToMid.set("mid_tar_column", mappingEntry.getTarColumn());
            srcToMid.set("mid_tar_desc", mappingEntry.getTarDesc());
            srcToMid.set("mid_fixed_value", mappingEntry.getFixedValue());
            srcToMid.set("mid_src_column", mappingEntry.getSrcColumn());
            srcToMid.set("mid_src_desc", mappingEntry.getSrcDesc());
            srcToMid.set("mid_aggr_fn", mappingEntry.getAggrFn());
            DynamicObject mapping = mappingMap.get(mappingEntry.getTarColumn());
            // The value-conversion rule is copied only when its hidden id is positive. A row with
            // no rule, or with no matching mapping, keeps the new row's defaults.
            if (mapping != null && mapping.getLong("vc_rule_hidden") > 0) {
                srcToMid.set("mid_vc_rule", mapping.getString("vc_rule"));
                srcToMid.set("mid_vc_rule_hidden", mapping.getLong("vc_rule_hidden"));
            }
        }

        // Each mapping_entries row becomes a mid_to_tar row whose source is the intermediate field
        // holding the original source column. Target, fixed value, mapping type, priority and
        // member map are copied unchanged.
        for (DynamicObject mapping : mappingEntries) {
            DynamicObject midToTar = midToTarEntries.addNew();
            midToTar.set("mid2_tar_column", mapping.get("tar_column"));
            midToTar.set("mid2_tar_desc", mapping.get("tar_desc"));
            midToTar.set("mid2_fixed_value", mapping.get("fixed_value"));
            String midField = EPDMETLTaskHelper.getMidTableFieldName(taskInfo.getLong("id"), D.s(mapping.get("src_column")));
            // A missing intermediate name is stored as an empty string, not null.
            midField = midField == null ? "" : midField.toLowerCase(Locale.ROOT);
            midToTar.set("mid2_src_column", midField);
            midToTar.set("mid2_src_desc", mapping.get("src_desc"));
            midToTar.set("mid2_mappedtype", mapping.get("mappedtype"));
            midToTar.set("mid2_priority", mapping.get("priority"));
            midToTar.set("mid2_membermap", mapping.get("membermap"));
        }

    }

    /**
     * Returns the intermediate column that holds fieldName: the name itself in change-view mode,
     * otherwise the name looked up for this task's id. A non-empty result is lowercased, so AMOUNT
     * comes back as amount, while an empty result is returned unchanged.
     */
    public static String getMidTableField(DynamicObject taskInfo, String fieldName) {
        String midTableField = "";
        if (isChangeMidView(taskInfo)) {
            midTableField = fieldName;
        } else {
            midTableField = EPDMETLTaskHelper.getMidTableFieldName(taskInfo.getLong("id"), fieldName);
        }
        if (StringUtils.isNotEmpty(midTableField)) {
            midTableField = midTableField.toLowerCase(Locale.ROOT);
        }
        return midTableField;
    }

    /**
     * Every layout-dependent helper in this class branches on this flag, read from the task's
     * ischangeview value. taskInfo is passed as an Object and handed to getObjectValue unchanged.
     */
    public static boolean isChangeMidView(Object taskInfo) {
        return D.x(EPDMETLTaskHelper.getObjectValue(taskInfo, "ischangeview"));
    }

    /**
     * Target-side names: mid_to_tar in change-view mode, otherwise mapping_entries. The matching
     * field helper adds a mid2_ prefix in that mode, so tar_column becomes mid2_tar_column.
     */
    public static String getTarMappingEntriesName(Object taskInfo) {
        if (isChangeMidView(taskInfo)) {
            return "mid_to_tar";
        }
        return "mapping_entries";
    }

    /**
     * Source-side counterpart: src_to_mid in change-view mode, with a mid_ prefix added by
     * getSrcMappingField, so src_column becomes mid_src_column.
     */
    public static String getSrcMappingEntriesName(Object taskInfo) {
        if (isChangeMidView(taskInfo)) {
            return "src_to_mid";
        }
        return "mapping_entries";
    }

    public static String getTarMappingField(Object taskInfo, String fieldName) {
        if (isChangeMidView(taskInfo)) {
            return "mid2_" + fieldName;
        }
        return fieldName;
    }

    public static String getSrcMappingField(Object taskInfo, String fieldName) {
        if (isChangeMidView(taskInfo)) {
            return "mid_" + fieldName;
        }
        return fieldName;
    }

    public static String getMappingEntriesNameByField(String fieldName) {
        // Removes every occurrence of src_column and tar_column, leaving the key's prefix. For
        // example, mid2_src_column gives mid2_ and so mid_to_tar, mid_tar_column gives src_to_mid,
        // and a plain tar_column leaves an empty prefix and so mapping_entries.
        String fieldKeyPrefix = fieldName.replace("src_column", "").replace("tar_column", "");
        return getMappingEntriesNameByPrefix(fieldKeyPrefix);
    }

    public static String getMappingEntriesNameByPrefix(String prefix) {
        // Prefixes are compared whole, so mid2_ is never taken for mid_. Any unknown prefix falls
        // back to mapping_entries.
        if ("mid2_".equals(prefix)) {
            return "mid_to_tar";
        }
        if ("mid_".equals(prefix)) {
            return "src_to_mid";
        }
        return "mapping_entries";
    }

    /**
     * 弹出中间表字段多选页面
     *
     * @param form     当前表单
     * @param model    当前表单的datamodel
     * @param fieldKey 字段key
     * @param row      当前行
     * @param callback 选择后的回调
     */
    public static void showMidTableFieldSelectForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row,
            String callback) {
        long outputId = IDataModelUtils.getDynamicObjectId("datamodelmid", model);
        // A zero id means the task has no intermediate data model yet. The user gets a two-second
        // tip and no picker opens.
        if (outputId == 0) {
            form.getView()
                    .showTipNotification(ResManager.loadKDString("请先部署采集任务。", "EtlMappingHelper_1",
                            "epm-epml-business", new Object[0]), 2000);
        } else {
            Map<String, Object> param = new HashMap<>(16);
            Map<String, Object> customData = new HashMap<>(16);
            // The row and field key travel in customData so the callback can write the selection
            // back to the cell that opened the picker.
            customData.put("$row", row);
            customData.put("#FLAG", fieldKey);
            param.put("customData", customData);
            param.put("resourceId", outputId);
            // Setting single to false makes the picker allow several fields.
            param.put("single", Boolean.FALSE);
            // 获取当前mid字段已选择的字段列表（多个逗号分隔）
            String mappingEntriesName = getMappingEntriesNameByField(fieldKey);
            DynamicObjectCollection entryEntity = model.getEntryEntity(mappingEntriesName);
            // For target keys, the values of that column in every row of the entry, the current
            // row included, are sent as selectList.
            if (fieldKey.contains("tar_column")) {
                // 过滤已经在目标中映射的字段
                List<String> selectList = entryEntity.stream().map(o -> o.getString(fieldKey))
                        .collect(Collectors.toList());
                param.put("selectList", selectList);
            }
            // chooseList pre-selects the fields already stored in the current row, split on
            // commas.
            param.put("chooseList", getFieldValues(model, mappingEntriesName, fieldKey, row));
            // 弹出字段选择界面
            FormOpener.showForm(form, "epdm_etl_field_select", "", param, callback);
        }
    }
    /**
     * 弹出中间表字段多选页面（根据字段类型过滤）
     *
     * @param form         当前表单
     * @param model        当前表单的datamodel
     * @param callback     选择后的回调
     * @param isLikeNumber 是否根据字段为数字类型过滤
     */
    public static void showMidTableFieldSelectFormWithTypeFilter(AbstractFormPlugin form, IDataModel model,
            String callback, boolean isLikeNumber) {
        long outputId = IDataModelUtils.getDynamicObjectId("datamodelmid", model);
        if (outputId == 0) {
            form.getView()
                    .showTipNotification(ResManager.loadKDString("请先部署采集任务。", "EtlMappingHelper_1",
                            "epm-epml-business", new Object[0]), 2000);
            return;
        }
        // Field metadata comes from the intermediate data model. If none is returned, filterList
        // stays empty and the picker still opens.
        JSONArray midModelFields = DataModelServiceHelper.get().getDataModelFields(outputId);
        List<String> filterList = new ArrayList<>(16);
        if (midModelFields != null) {
            for (int i = 0; i < midModelFields.size(); i++) {
                JSONObject fieldObj = midModelFields.getJSONObject(i);
                // 字段类型来源于中间表字段元数据
                String dataType = fieldObj.getString("data_type");
                String fieldName = fieldObj.getString("field");
                // A field is kept when likeNumber's verdict on its data_type, tested with the
                // sample value "0", matches isLikeNumber. With isLikeNumber false, only fields it
                // does not treat as numeric remain.
                if (EtlDataViewHelper.likeNumber(dataType, "0") == isLikeNumber) {
                    filterList.add(fieldName);
                }
            }
        }
        Map<String, Object> param = new HashMap<>(16);
        param.put("resourceId", outputId);
        param.put("filterList", filterList);
        FormOpener.showForm(form, "epdm_etl_field_select", "", param, callback);
    }

    /**
     * Reports whether fieldName exactly matches a field of the task's intermediate data model,
     * with case counting. An empty name, a missing model, a zero id or an empty field list all
     * give false.
     */
    public static boolean isFieldInMidTableModel(DynamicObject taskInfo, String fieldName) {
        if (StringUtils.isEmpty(fieldName)) {
            return false;
        }
        DynamicObject midModel = taskInfo.getDynamicObject("datamodelmid");
        long outputId = midModel == null ? 0L : midModel.getLong("id");
        if (outputId == 0) {
            return false;
        }
        JSONArray midModelFields = DataModelServiceHelper.get().getDataModelFields(outputId);
        if (midModelFields == null || midModelFields.isEmpty()) {
            return false;
        }
        for (int i = 0; i < midModelFields.size(); i++) {
            JSONObject fieldObj = midModelFields.getJSONObject(i);
            if (fieldName.equals(fieldObj.getString("field"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 入参为中间表字段名（多个逗号分隔），返回src_to_mid映射中对应的源字段名（逗号分隔），未匹配的字段忽略
     */
    public static String matchSrcFieldFromMidMapping(Object taskInfo, String srcField) {
        if (StringUtils.isEmpty(srcField)) {
            return "";
        }
        final DynamicObjectCollection srcToMidEntries;
        // Accepts either a form data model or a task object; any other type yields an empty
        // string.
        if (taskInfo instanceof IDataModel) {
            srcToMidEntries = ((IDataModel)taskInfo).getEntryEntity("src_to_mid");
        } else if (taskInfo instanceof DynamicObject) {
            srcToMidEntries = ((DynamicObject)taskInfo).getDynamicObjectCollection("src_to_mid");
        } else {
            return "";
        }
        if (srcToMidEntries == null || srcToMidEntries.isEmpty()) {
            return "";
        }
        final String tarColumnKey = "mid_tar_column";
        final String srcColumnKey = "mid_src_column";
        // Names are split on commas without trimming, so " b" does not match a column named b.
        String[] fields = srcField.split(",");
        List<String> results = new ArrayList<>(fields.length);
        // The output keeps the input order and takes the first src_to_mid row for each name. For
        // example, "a,b,c" with rows a->x and c->z yields "x,z".
        for (String field : fields) {
            for (DynamicObject entry : srcToMidEntries) {
                if (field.equals(entry.getString(tarColumnKey))) {
                    results.add(entry.getString(srcColumnKey));
                    break;
                }
            }
        }
        return String.join(",", results);
    }

    /**
     * Returns the comma-separated values stored in fieldKey at the given row, so "f1,f2" gives
     * [f1, f2]. A row at or past the entry size, a missing entry or an empty value gives an empty
     * list.
     */
    private static List<String> getFieldValues(IDataModel model, String entry, String fieldKey, int row) {
        List<String> chooseList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = model.getEntryEntity(entry);
        if (entryEntity != null && entryEntity.size() > row) {
            DynamicObject dynamicObject = entryEntity.get(row);
            String chooseValue = dynamicObject.getString(fieldKey);
            if (StringUtils.isNotEmpty(chooseValue)) {
                Arrays.stream(chooseValue.split(",")).forEach(f -> chooseList.add(f));
            }
            return chooseList;
        }
        return chooseList;
    }


}
