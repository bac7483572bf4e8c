/*
 * Holds the configuration of a node that loads rows into a data table: the load action, a batch
 * size and the result fields, all written by Jackson under snake_case keys. Of these, only the
 * result fields can be read back.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.field.ResultField;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 数据表加载节点
 */
public class TableAction extends DataBase {

    /**
     * 加载动作，如 _SAVE
     */
    @JsonProperty("data_action")
    private String dataAction;

    /**
     * Stays 0 until setBatchSize is called, and 0 is then written as is.
     */
    @JsonProperty("batch_size")
    private int batchSize;

    @JsonProperty("result_fields")
    private List<ResultField> resultFields;

    public TableAction(CatalogEnum catalogType) {
        super(catalogType);
    }

    public void setDataAction(String dataAction) {
        this.dataAction = dataAction;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public List<ResultField> getResultFields() {
        return resultFields;
    }

    public void setResultFields(List<ResultField> resultFields) {
        this.resultFields = resultFields;
    }
}
