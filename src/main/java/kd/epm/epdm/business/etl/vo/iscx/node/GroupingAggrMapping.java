/*
 * Grouping-aggregation node: a field mapping plus three aggregation settings held as strings. Its
 * node_type comes out as GroupingAggrMapping, because Base uses the simple class name.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 分组聚合节点
 */
public class GroupingAggrMapping extends FieldMapping {

    /**
     * These settings are passed through as text, with no check of their values.
     */
    @JsonProperty("empty_aggr_supported")
    private String emptyAggrSupported;

    @JsonProperty("max_entries_size")
    private String maxEntriesSize;

    @JsonProperty("is_global")
    private String isGlobal;

    public GroupingAggrMapping(CatalogEnum catalogType) {
        super(catalogType);
    }

    public void setEmptyAggrSupported(String emptyAggrSupported) {
        this.emptyAggrSupported = emptyAggrSupported;
    }

    public void setMaxEntriesSize(String maxEntriesSize) {
        this.maxEntriesSize = maxEntriesSize;
    }

    public void setIsGlobal(String isGlobal) {
        this.isGlobal = isGlobal;
    }
}
