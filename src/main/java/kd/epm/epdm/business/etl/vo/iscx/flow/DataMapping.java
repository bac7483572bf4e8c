/*
 * Names the mapping node types by their data-flow key and step, through INodeType.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * 数据映射节点：字段映射、脚本映射、分组聚合
 */
public enum DataMapping implements INodeType {

    FieldMapping("DataMapping.FieldMapping", 3),
    ScriptMapping("DataMapping.ScriptMapping", 3),
    /**
     * Step 5 matches CatalogEnum.GroupingAggr, not the mapping step of 3.
     */
    GroupingAggr("DataMapping.GroupingAggr", 5);

    private final String name;
    private final int step;

    DataMapping(String name, int step) {
        this.name = name;
        this.step = step;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getStep() {
        return step;
    }
}
