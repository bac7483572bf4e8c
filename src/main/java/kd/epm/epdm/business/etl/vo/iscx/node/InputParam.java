/*
 * Input parameter model of a data query: a Base holding the Param list that gives each parameter's
 * field, type, default value and multi-value flag.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.Base;
import kd.epm.epdm.business.etl.vo.iscx.field.Param;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 数据查询的输入参数模型
 */
public class InputParam extends Base {

    @JsonProperty("fields")
    private List<Param> fields;

    public InputParam(CatalogEnum catalogType) {
        super(catalogType);
    }

    public List<Param> getFields() {
        return fields;
    }

    public void setFields(List<Param> fields) {
        this.fields = fields;
    }
}
