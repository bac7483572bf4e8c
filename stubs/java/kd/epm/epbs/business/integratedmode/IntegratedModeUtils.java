// Stand-in for the base-services utilities of integrated (data-combination) models. The design is kept in
// epdm_dm_cps_model {linkrowid (data model id), content (UiData JSON)}, the storage scheme in epdm_undm_task
// {linkedmodeid, content, depstatus ("3" = deployed), runstatus}.
package kd.epm.epbs.business.integratedmode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

public class IntegratedModeUtils {
    static final String DEPLOYED = "3";
    private static final String DESIGN = "epdm_dm_cps_model";
    private static final String SCHEME = "epdm_undm_task";

    /** The saved design of the data model; null when there is none. */
    public static UiData getUiData(Long dataModelId) {
        DynamicObject row = QueryServiceHelper.queryOne(DESIGN, "content", new QFilter("linkrowid", "=", dataModelId).toArray());
        return row == null || StringUtils.isEmpty(row.getString("content")) ? null : JSONUtils.parse(row.getString("content"), UiData.class);
    }

    public static void saveConfig(Long dataModelId, String content) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(DESIGN, new QFilter("linkrowid", "=", dataModelId).toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(DESIGN);
            row.set("linkrowid", dataModelId);
        }
        row.set("content", content);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public static boolean isDeploy(Long dataModelId) {
        return DEPLOYED.equals(getStorageScheme(String.valueOf(dataModelId)).getDepstatus());
    }

    public static boolean isCombo(Long dataModelId) {
        return QueryServiceHelper.exists("epdm_dm", new QFilter("id", "=", dataModelId)
                .and("type", "=", ResourceTypeEnum.DataComb.getNumber()).toArray());
    }

    /** The node's fields (source table: the node's alias when unset), else the fields of the nodes leading to it. */
    public static List<TableField> getFields(FlowNodeSerialize node, List<FlowNodeSerialize> nodes, List<UiData.FlowEdge> edges) {
        List<TableField> fields = new ArrayList<>();
        if (node == null) {
            return fields;
        }
        if (node.getFields() != null && !node.getFields().isEmpty()) {
            for (TableField f : node.getFields()) {
                if (f.getFromTable() == null) {
                    f.setFromTable(node.getAliasNumber());
                }
                fields.add(f);
            }
            return fields;
        }
        for (UiData.FlowEdge e : edges) {
            if (node.getId().equals(e.getTarget())) {
                nodes.stream().filter(n -> n.getId().equals(e.getSource())).findFirst()
                        .ifPresent(src -> fields.addAll(getFields(src, nodes, edges)));
            }
        }
        return fields;
    }

    /** Whether two JSON texts hold the same value. */
    public static boolean equals(String a, String b) {
        return Objects.equals(a == null ? null : JSON.parse(a), b == null ? null : JSON.parse(b));
    }

    /** The output table of the model number. */
    public static String getTableName(String number) {
        return "t_" + (number.toLowerCase().startsWith("epdm") ? number : "epdm_" + number);
    }

    public static String getFieldUniqueName(TableField field) {
        return field.getFromTable() + "_" + field.getNumber();
    }

    /** A field definition of the data-model service: the field number with the given attributes. */
    public static Map<String, Object> buildField(String number, Map<String, Object> overwrite) {
        Map<String, Object> field = new HashMap<>();
        field.put("field", number);
        field.put("srcfield", number);
        field.putAll(overwrite);
        return field;
    }

    /** The storage scheme of the data model (a new one when none is saved). */
    public static EPDM_UNDM_TASK getStorageScheme(String linkedModeId) {
        EPDM_UNDM_TASK task = new EPDM_UNDM_TASK();
        task.setLinkedModeId(linkedModeId);
        DynamicObject row = QueryServiceHelper.queryOne(SCHEME, "content,depstatus,runstatus",
                new QFilter("linkedmodeid", "=", linkedModeId).toArray());
        if (row != null) {
            task.setContent(row.getString("content"));
            task.setDepstatus(row.getString("depstatus"));
            task.setRunstatus(row.getString("runstatus"));
        }
        return task;
    }

    public static void saveOrUpdateByLinkedModeId(EPDM_UNDM_TASK task) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(SCHEME, new QFilter("linkedmodeid", "=", task.getLinkedModeId()).toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(SCHEME);
            row.set("linkedmodeid", task.getLinkedModeId());
        }
        row.set("content", task.getContent());
        row.set("depstatus", task.getDepstatus());
        row.set("runstatus", task.getRunstatus());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
