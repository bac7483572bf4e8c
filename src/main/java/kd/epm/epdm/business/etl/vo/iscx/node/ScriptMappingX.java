/*
 * Extends ScriptMapping's node configuration with a batch size, which Jackson writes as
 * batch_size; it stays 0 until setBatchSize is called.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 批量脚本映射节点，每批处理batch_size行
 */
public class ScriptMappingX extends ScriptMapping {

    @JsonProperty("batch_size")
    private int batchSize;

    public ScriptMappingX(CatalogEnum catalogType) {
        super(catalogType);
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
