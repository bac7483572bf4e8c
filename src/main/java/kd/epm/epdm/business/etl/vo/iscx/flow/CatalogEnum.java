/*
 * Lists node categories, each with a catalog number and an execution step. DataFlow.sort orders
 * nodes by this step through Base.getCatalogType.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * 节点分类。编码非空时节点编码带上分类名和节点类型；step为节点在数据流中的执行顺序。
 * 触发器（请求本身）编码为空，其编码即任务编码 EPM_[number]。
 */
public enum CatalogEnum {

    Trigger("", 0),
    FlowType("FlowType", 0),
    NoticeSuccess("NoticeSuccess", 0),
    NoticeError("NoticeError", 0),
    InputParam("InputParam", 0),
    EventModel("EventModel", 0),
    /**
     * Steps rise from delete through query, mapping and load to aggregation and script load, and
     * entries at step 0 sort ahead of all of them.
     */
    ScriptLoadDelete("ScriptLoadDelete", 1),
    DataQuery("DataQuery", 2),
    ScriptQuery("ScriptQuery", 2),
    DataMapping("DataMapping", 3),
    DataLoad("DataLoad", 4),
    GroupingAggr("GroupingAggr", 5),
    ScriptLoad("ScriptLoad", 6);

    private final String number;
    private final int step;

    CatalogEnum(String number, int step) {
        this.number = number;
        this.step = step;
    }

    public String getNumber() {
        return number;
    }

    public int getStep() {
        return step;
    }
}
