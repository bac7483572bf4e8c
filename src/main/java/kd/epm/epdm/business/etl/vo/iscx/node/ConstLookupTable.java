/*
 * Constant lookup rule: a value-convert rule whose only added property is the lookup text, written
 * under tlb_tag.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 常量对照表规则
 */
public class ConstLookupTable extends ValueConvertRule {

    /**
     * 对照行 "src:tar"，以换行分隔
     */
    @JsonProperty("tlb_tag")
    private String tlbTag;

    public ConstLookupTable(CatalogEnum catalogType) {
        super(catalogType);
    }

    /**
     * The text is stored without being parsed.
     */
    public void setTlbTag(String tlbTag) {
        this.tlbTag = tlbTag;
    }
}
