/*
 * Abstract start node holding an embedded script query or data query. It is a Node but not a
 * DataBase, so DataFlow.sort never links it to other nodes by input and output.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 启动节点，内嵌数据查询或脚本查询
 */
public abstract class EventModelNode extends Node {

    @JsonProperty("script_query")
    private ScriptQuery scriptQuery;

    @JsonProperty("data_query")
    private DataQuery dataQuery;

    protected EventModelNode(CatalogEnum catalogType) {
        super(catalogType);
    }

    public void setScriptQuery(ScriptQuery scriptQuery) {
        this.scriptQuery = scriptQuery;
    }

    public void setDataQuery(DataQuery dataQuery) {
        this.dataQuery = dataQuery;
    }
}
