/*
 * Data query node, a DataBase that carries query, filter and order field lists plus an input
 * parameter model, all serialized by Jackson.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.field.FilterField;
import kd.epm.epdm.business.etl.vo.iscx.field.OrderField;
import kd.epm.epdm.business.etl.vo.iscx.field.QueryField;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 数据查询节点：查询字段、过滤条件、排序
 */
public class DataQuery extends DataBase {

    @JsonProperty("query_fields")
    private List<QueryField> queryFields;

    @JsonProperty("filter_fields")
    private List<FilterField> filterFields;

    @JsonProperty("order_fields")
    private List<OrderField> orderFields;

    /**
     * The parameter model is a Base of its own with its own catalog, nested inside this node.
     */
    @JsonProperty("param")
    private InputParam param;

    /**
     * The catalog decides this node's step in DataFlow ordering.
     */
    public DataQuery(CatalogEnum catalogType) {
        super(catalogType);
    }

    /**
     * The list getters return the held lists, which are null until set, so callers adding items
     * must set a list first.
     */
    public List<QueryField> getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(List<QueryField> queryFields) {
        this.queryFields = queryFields;
    }

    public List<FilterField> getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(List<FilterField> filterFields) {
        this.filterFields = filterFields;
    }

    public List<OrderField> getOrderFields() {
        return orderFields;
    }

    public void setOrderFields(List<OrderField> orderFields) {
        this.orderFields = orderFields;
    }

    public void setParam(InputParam param) {
        this.param = param;
    }
}
