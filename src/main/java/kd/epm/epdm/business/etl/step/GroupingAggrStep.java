/*
 * Builds the grouping-aggregation node, with a single mapping that counts one source column into
 * target "fid" without grouping by it. The input is the cube's entity id for a multi-data-source
 * data query, and the source model id otherwise. The output is the default aggregation model
 * resource id. The counted column comes from qrySrcModelPk: the task's ts_field when set,
 * otherwise "fid" when a source field has that name, otherwise the first source field.
 */
package kd.epm.epdm.business.etl.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.iscx.field.MappingEntry;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.GroupingAggrMapping;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;

/**
 * 聚合节点
 */
public class GroupingAggrStep implements FlowStepInterface {

    @Override
    public GroupingAggrMapping genStepNode(DynamicObject etlTaskInfo) {
        GroupingAggrMapping aggrMapping = new GroupingAggrMapping(CatalogEnum.GroupingAggr);
        NodeUtil.setDataBase(aggrMapping,etlTaskInfo);
        // 如果是多数据源数据查询,输入为立方体对应的实体
        if (EPDMETLTaskHelper.isMultiDsSrcAndDataQuery(etlTaskInfo)) {
            aggrMapping.setInput(EPDMETLTaskHelper.getEntityIdByCubeNumSrc(etlTaskInfo));
        } else {
            aggrMapping.setInput(D.s(etlTaskInfo.get("datamodesrc_id")));
        }
        // 此处模型结构就作为默认的模型结构ID
        aggrMapping.setOutput(D.s(EPDMETLTaskHelper.getDefaultAggrModelResId()));
        // 聚合节点插件默认值
        aggrMapping.setEmptyAggrSupported("1");
        aggrMapping.setMaxEntriesSize("60");
        aggrMapping.setIsGlobal("1");
        List<MappingEntry> mappingEntryList = new ArrayList<>(4);
        aggrMapping.setMappingEntries(mappingEntryList);
        MappingEntry mappingEntry = new MappingEntry();
        mappingEntryList.add(mappingEntry);
        // 固定生成映射字段
        String pkField = qrySrcModelPk(etlTaskInfo);
        // For GL business-object sources, dots become underscores, so t.fid becomes t_fid. The
        // emptiness check guards the replace call.
        if(EPDMETLTaskHelper.isGlBizObjectSrc(etlTaskInfo) && StringUtils.isNotEmpty(pkField)){
            pkField = pkField.replace(".", "_");
        }
        mappingEntry.setSrcColumn(pkField);
        mappingEntry.setSrcDesc(pkField);
        mappingEntry.setTarColumn("fid");
        mappingEntry.setTarDesc("fid");
        mappingEntry.setIsGroupBy("0");
        mappingEntry.setAggrExpr(DataQueryGroupActionEnum.COUNT.name());
        return aggrMapping;
    }

    /**
     * Picks the column to count, in this order: ts_field, then a field named fid, then the first
     * field. Throws KDBizException when there are no source fields at all.
     */
    private String qrySrcModelPk(DynamicObject etlTaskInfo) {
        String tsField = etlTaskInfo.getString("ts_field");
        if (StringUtils.isNotEmpty(tsField)) {
            return tsField;
        }
        String fieldName = "field_name";
        DynamicObjectCollection entries;
        // Web API and multi-data-source tasks read their fields through the web API field
        // collection, keyed by "field". Other tasks read result_fields, keyed by "field_name".
        if ("webapi".equals(etlTaskInfo.getString("sourcetype")) || EPDMETLTaskHelper.isMultiDsSrc(etlTaskInfo)) {
            entries = EPDMETLTaskHelper.webApiFieldsToCollection(etlTaskInfo);
            fieldName = "field";
        } else {
            entries = etlTaskInfo.getDynamicObjectCollection("result_fields");
        }
        if (entries == null || entries.isEmpty()) {
            // 没有可用于聚合的源字段
            throw new KDBizException(ResManager.loadKDString("生成聚合节点错误", "GroupingAggrStep_3", "epm-epml-business"));
        }
        for (DynamicObject entry : entries) {
            // Matching ignores case, but the lowercase literal "fid" is returned, so FID in the
            // source is reported as fid.
            if ("fid".equalsIgnoreCase(entry.getString(fieldName))) {
                return "fid";
            }
        }
        return entries.get(0).getString(fieldName);
    }
}
