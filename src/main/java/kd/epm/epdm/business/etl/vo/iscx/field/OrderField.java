/*
 * Sort column and direction for a data query, filled from an entry row.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 排序字段，来自任务分录 order_by_fields
 */
public class OrderField implements IField {

    @JsonProperty("order_column")
    private String column;

    /**
     * asc / desc
     */
    @JsonProperty("order_type")
    private String type;

    @Override
    public OrderField init(DynamicObject obj) {
        // Values are copied as stored, and the direction is not checked against asc or desc.
        this.column = obj.getString("order_column");
        this.type = obj.getString("order_type");
        return this;
    }
}
