/*
 * Entity load node, a DataBase that names the entity action, the batch size and the target fields
 * it writes.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.field.ResultField;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 实体加载节点
 */
public class EntityAction extends DataBase {

    /**
     * 实体操作，如 _SAVE
     */
    @JsonProperty("action")
    private String action;

    /**
     * A primitive, so it holds 0 when never set.
     */
    @JsonProperty("batch_size")
    private int batchSize;

    @JsonProperty("result_fields")
    private List<ResultField> resultFields;

    public EntityAction(CatalogEnum catalogType) {
        super(catalogType);
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Returns the held list, which is null until setResultFields is called; each entry's
     * candidate-key flag marks the fields used for matching.
     */
    public List<ResultField> getResultFields() {
        return resultFields;
    }

    public void setResultFields(List<ResultField> resultFields) {
        this.resultFields = resultFields;
    }
}
