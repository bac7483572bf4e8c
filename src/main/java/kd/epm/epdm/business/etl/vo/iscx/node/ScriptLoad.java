/*
 * A script load node: a script mapping node that only adds a batch size, written to and read from
 * JSON under the key batch_size.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 脚本加载节点
 */
public class ScriptLoad extends ScriptMapping {

    @JsonProperty("batch_size")
    private int batchSize;

    public ScriptLoad(CatalogEnum catalog) {
        super(catalog);
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
