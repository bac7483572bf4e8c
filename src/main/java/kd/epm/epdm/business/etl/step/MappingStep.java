/*
 * Builds the data-mapping flow node for an ETL task record, taking one of two paths. The
 * change-view path copies the task's configured mapping rows. The normal path first fills
 * aggrFnMap from the task's mapping entries. It then builds either one entry per result field plus
 * fixed fid/fcreatetime entries (multi-table targets) or the configured rows, and then may append
 * a system primary-key entry. Configured rows are also linked to value-conversion rules loaded by
 * number. aggrFnMap is instance state: presetFnMap fills it, and later steps read and extend it.
 */
package kd.epm.epdm.business.etl.step;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlMappingHelper;
import kd.epm.epdm.business.etl.service.EntityConvertToScriptService;
import kd.epm.epdm.business.etl.vo.iscx.field.MappingEntry;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.FieldMapping;
import kd.epm.epdm.business.etl.vo.iscx.node.Node;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;

public class MappingStep implements FlowStepInterface {

    /**
     * Column names skipped when entries are built from result fields; fid and fcreatetime are
     * filled instead by addCommonField with generated values.
     */
    private List<String> commonFields = Lists.newArrayList("fid", "fcreatetime", "id", "createtime");

    /**
     * Source column name to aggregation expression; several functions are chained with "::", e.g.
     * "[1]::string".
     */
    private Map<String, String> aggrFnMap = new ConcurrentHashMap<>(16);


    @Override
    public Node genStepNode(DynamicObject etlTaskInfo) {
        if (EtlMappingHelper.isChangeMidView(etlTaskInfo)) {
            return genStepNodeChangeView(etlTaskInfo);
        }
        return genStepNodeNormalView(etlTaskInfo);
    }

    private Node genStepNodeChangeView(DynamicObject etlTaskInfo) {
        FieldMapping fieldMapping = new FieldMapping(CatalogEnum.DataMapping);
        NodeUtil.setDataBase(fieldMapping, etlTaskInfo);
        fieldMapping.setMappingEntries(new ArrayList<>(16));
        addNormalMappingField(etlTaskInfo, fieldMapping);
        return fieldMapping;
    }

    private Node genStepNodeNormalView(DynamicObject etlTaskInfo) {
        presetFnMap(etlTaskInfo);
        FieldMapping fieldMapping = new FieldMapping(CatalogEnum.DataMapping);
        NodeUtil.setDataBase(fieldMapping, etlTaskInfo);
        fieldMapping.setMappingEntries(new ArrayList<>(16));

        // The multi-table branch is taken for a multi-datasource target, or for a task with a
        // member map whose target is not an entries target.
        if (EPDMETLTaskHelper.isMultiDsTarget(etlTaskInfo) ||
                (EPDMETLTaskHelper.hasMemberMap(etlTaskInfo) && !EPDMETLTaskHelper.isEntriesTarget(etlTaskInfo))) {
            // 多表数据
            if (EPDMETLTaskHelper.isMultiDsSrc(etlTaskInfo) || EPDMETLTaskHelper.isWebAPISrc(etlTaskInfo)){
                DynamicObjectCollection resultFields = etlTaskInfo.getDynamicObjectCollection("api_result");
                for (DynamicObject field : resultFields) {
                    String fieldName = field.getString("result_field_name");
                    String fieldLabel = field.getString("result_field_label");
                    // Skipping these keeps the source from mapping fid/createtime-like columns, so
                    // only the generated values added by addCommonField reach the target.
                    if (commonFields.contains(fieldName)) continue;
                    String dataType = field.getString("result_data_type");
                    // The target column is the mid-table name derived from the task id and field
                    // name. The aggregation comes from getAggrFnBySrcColumn, which may append
                    // "string" according to the data type.
                    fieldMapping.getMappingEntries().add(new MappingEntry().initByMultiDs(fieldName, fieldLabel,
                            EPDMETLTaskHelper.getMidTableFieldName(etlTaskInfo.getLong("id"), fieldName),
                            fieldLabel, this.getAggrFnBySrcColumn(etlTaskInfo, fieldName, dataType)));
                }
            }else {
                DynamicObjectCollection resultFields = etlTaskInfo.getDynamicObjectCollection("result_fields");
                //网表中的连接字段会带上.号，如school.xxx 。但是中间表中的字段名是xxx，所以中间表无法用 .
                boolean isGlBizObjectSrc = EPDMETLTaskHelper.isGlBizObjectSrc(etlTaskInfo);
                for (DynamicObject field : resultFields) {
                    String fieldName = field.getString("field_name");
                    String fieldLabel = field.getString("field_label");
                    if (isGlBizObjectSrc && fieldName != null) {
                        // The replacement happens before the commonFields check and the mid-table
                        // lookup, so "school.name" is handled everywhere as "school_name".
                        fieldName = fieldName.replace(".", "_");//网表中会用.号进行连接
                    }
                    if (commonFields.contains(fieldName)) continue;
                    String dataType = field.getString("data_type");
                    fieldMapping.getMappingEntries().add(new MappingEntry().initByMultiDs(fieldName, fieldLabel,
                            EPDMETLTaskHelper.getMidTableFieldName(etlTaskInfo.getLong("id"), fieldName),
                            fieldLabel, this.getAggrFnBySrcColumn(etlTaskInfo, fieldName, dataType)));
                }
            }
            this.addCommonField(fieldMapping);
        } else {
            this.addNormalMappingField(etlTaskInfo, fieldMapping);
        }
        // Runs after either branch, so the primary-key entry always comes last when it is added.
        this.addSysPkFieldMapping(etlTaskInfo, fieldMapping);
        return fieldMapping;
    }

    private void addNormalMappingField(DynamicObject etlTaskInfo, FieldMapping fieldMapping) {
        String mappingEntriesName = EtlMappingHelper.getSrcMappingEntriesName(etlTaskInfo);
        String srcMappingField = EtlMappingHelper.getSrcMappingField(etlTaskInfo, "vc_rule");
        // In the change view, the "mid_" prefix is handed to initByPrefix for every row.
        String prefix = EtlMappingHelper.isChangeMidView(etlTaskInfo) ? "mid_" : "";
        boolean isGlBizObjectSrc = EPDMETLTaskHelper.isGlBizObjectSrc(etlTaskInfo);
        DynamicObjectCollection objects = etlTaskInfo.getDynamicObjectCollection(mappingEntriesName);
        if (null != objects && !objects.isEmpty()) {
            // One filter OR-ed over every row's rule number, so a single load fetches all
            // referenced conversion rules.
            QFilter filter = null;
            for (DynamicObject obj : objects) {
                if (null == filter) {
                    filter = new QFilter("number", "=", obj.get(srcMappingField));
                } else {
                    filter.or(new QFilter("number", "=", obj.get(srcMappingField)));
                }
                MappingEntry mappingEntry = new MappingEntry().initByPrefix(obj, prefix);
                String srcColumn = mappingEntry.getSrcColumn();
                if (StringUtils.isNotEmpty(srcColumn)) {
                    // The lookup uses the column before dot replacement, so keys stay in the
                    // dotted form that presetFnMap stores, e.g. "entry.qty".
                    mappingEntry.setAggrFn(aggrFnMap.get(srcColumn));
                }
                if (isGlBizObjectSrc && srcColumn != null){//网表中会用.号进行连接
                    mappingEntry.setSrcColumn(srcColumn.replace(".", "_"));
                }
                fieldMapping.getMappingEntries().add(mappingEntry);
            }
            String selectFields = "number,name,info,src_field,tar_field,def_value,type,script_remark," +
                    "script,script_tag,class_name," +
                    "constant_entity.src,constant_entity.tar,constant_entity.desc," +
                    "fields_mapping.tar_column,fields_mapping.tar_desc," +
                    "fields_mapping.fixed_value,fields_mapping.src_column,fields_mapping.src_desc";
            DynamicObject[] vcObjects = BusinessDataServiceHelper.load("epdm_etl_vc_form", selectFields, new QFilter[]{filter});
            if (null != vcObjects) {
                // Rules keyed by number; if two share a number, the last one loaded wins.
                Map<String, DynamicObject> objectMap = new HashMap<>(vcObjects.length);
                for (DynamicObject obj : vcObjects) {
                    objectMap.put(obj.getString("number"), obj);
                }
                // Every entry already in the node is given the rule map, including entries whose
                // rule number matched nothing.
                fieldMapping.getMappingEntries().forEach(e -> e.initVcRule(etlTaskInfo, objectMap));
            }
        }
    }

    private void addCommonField(FieldMapping fieldMapping) {
        MappingEntry fidEntry = new MappingEntry();
        fidEntry.setTarColumn("fid");
        fidEntry.setTarDesc("fid");
        // "#{new_int_id()}" generates a new integer id per row and "#{now}" the current time.
        fidEntry.setFixedValue("#{new_int_id()}");
        fieldMapping.getMappingEntries().add(fidEntry);

        MappingEntry createTimeEntry = new MappingEntry();
        createTimeEntry.setTarColumn("fcreatetime");
        createTimeEntry.setTarDesc("fcreatetime");
        createTimeEntry.setFixedValue("#{now}");
        fieldMapping.getMappingEntries().add(createTimeEntry);
    }


    protected void addSysPkFieldMapping(DynamicObject etlTaskInfo, FieldMapping fieldMapping) {
        String sysPkField = EPDMETLTaskHelper.getSysPKField(etlTaskInfo);
        // Skipped when the key is empty or already a target column of mapping_entries, so the key
        // is never mapped twice.
        if (StringUtils.isNotEmpty(sysPkField) && !mappingTarContainField(etlTaskInfo, sysPkField)) {
            MappingEntry sysPkEntry = new MappingEntry();
            sysPkEntry.setTarColumn(sysPkField);
            sysPkEntry.setTarDesc(sysPkField);
            sysPkEntry.setFixedValue("#{new_int_id()}");
            fieldMapping.getMappingEntries().add(sysPkEntry);
        }
    }

    protected boolean mappingTarContainField(DynamicObject etlTaskInfo, String checkField) {
        DynamicObjectCollection mapping = etlTaskInfo.getDynamicObjectCollection("mapping_entries");
        for (DynamicObject entry : mapping) {
            // Exact, case-sensitive comparison against each configured target column.
            if (entry.getString("tar_column").equals(checkField)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取原列对应的聚合函数
     */
    private void presetFnMap(DynamicObject etlTaskInfo) {
        String mappingEntriesName = "mapping_entries";
        String srcColumnName = "src_column";
        String aggrFnName = "aggr_fn";

        DynamicObjectCollection mappingEntries = etlTaskInfo.getDynamicObjectCollection(mappingEntriesName);
        // A later row with the same source column overwrites the function of an earlier one.
        for (DynamicObject mapping : mappingEntries) {
            String srcColumn = mapping.getString(srcColumnName);
            aggrFnMap.put(srcColumn, mapping.getString(aggrFnName));
        }
        // 明细字段需要增加 取第一个 [1]
        if (EPDMETLTaskHelper.isEntitySearchAndNeedAddScript(etlTaskInfo)) {
            Set<String> entriesFields = EntityConvertToScriptService.getInstance(etlTaskInfo).getEntriesNameSet();
            DynamicObjectCollection resultFields = etlTaskInfo.getDynamicObjectCollection("result_fields");
            if (resultFields != null) {
                for (DynamicObject resultField : resultFields) {
                    String fieldName = resultField.getString("field_name");
                    // Only dotted names can be detail fields; the part before the first dot is the
                    // entries name checked below.
                    if (!fieldName.contains(".")) {continue;}
                    String prefix = fieldName.substring(0, fieldName.indexOf("."));
                    if (entriesFields.contains(prefix)) {// 是明细字段
                        // "[1]" goes in front, so an existing "sum" becomes "[1]::sum", and an
                        // absent function becomes "[1]".
                        aggrFnMap.put(fieldName, this.appendAggrFn(aggrFnMap.get(fieldName), "[1]", false));
                    }
                }
            }
        }
        // 如果是多模型单表同步  需考虑默认值情况  使用 :: 连接参数
        if (EPDMETLTaskHelper.isMultiDsTarget(etlTaskInfo)) {
            for (DynamicObject mapping : etlTaskInfo.getDynamicObjectCollection(mappingEntriesName)) {
                String defaultValue = mapping.getString("defaultvalue");
                if (StringUtils.isEmpty(defaultValue)) {continue;}
                // Quotes are stripped so the value fits inside default(...), e.g. "'0'" gives
                // "default(0)".
                defaultValue = defaultValue.replaceAll("\"", "").replaceAll("'", "");
                String srcColumn = mapping.getString(srcColumnName);
                // The default goes last, e.g. "[1]" becomes "[1]::default(0)".
                aggrFnMap.put(srcColumn, this.appendAggrFn(aggrFnMap.get(srcColumn), "default(" + defaultValue + ")", true));
            }
        }
    }

    /**
     * Returns appendFn alone when origFn is empty. Otherwise it joins the two with "::" unless
     * origFn already contains appendFn as a substring, which keeps repeated calls from duplicating
     * it, e.g. ("sum", "string", true) gives "sum::string".
     */
    private String appendAggrFn(String origFn, String appendFn, boolean appendLast) {
        if (StringUtils.isEmpty(origFn)) {
            return appendFn;
        }
        if(origFn.contains(appendFn)) {
            return origFn;
        }
        return appendLast ? origFn + "::" + appendFn : appendFn + "::" + origFn;
    }

    /**
     * Updates aggrFnMap in place, then returns the stored value, which is null when the column has
     * no function and no type rule applies.
     */
    private String getAggrFnBySrcColumn(DynamicObject etlTaskInfo, String srcColumn, String dataType) {
        if (EPDMETLTaskHelper.isSimpleMultiDsTarget(etlTaskInfo)) {
            // For simple multi-datasource targets, BOOLEAN and DATETIME columns are converted with
            // "string"; other targets convert BOOLEAN and ENUM instead.
            if (DataModelFieldDataTypeEnum.BOOLEAN.name().equalsIgnoreCase(dataType)
                    || DataModelFieldDataTypeEnum.DATETIME.name().equalsIgnoreCase(dataType)) {
                aggrFnMap.put(srcColumn, this.appendAggrFn(aggrFnMap.get(srcColumn), "string", true));
            }
        }
        else {
            if (DataModelFieldDataTypeEnum.BOOLEAN.name().equalsIgnoreCase(dataType)
                    || "ENUM".equalsIgnoreCase(dataType)) {
                aggrFnMap.put(srcColumn, this.appendAggrFn(aggrFnMap.get(srcColumn), "string", true));
            }
        }
        return aggrFnMap.get(srcColumn);
    }

}
