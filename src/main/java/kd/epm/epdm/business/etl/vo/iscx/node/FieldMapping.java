/*
 * Field mapping node, a DataBase holding mapping entries. GroupingAggrMapping extends it and adds
 * aggregation settings.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.field.MappingEntry;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 字段映射节点
 */
public class FieldMapping extends DataBase {

    @JsonProperty("mapping_entries")
    private List<MappingEntry> mappingEntries;

    public FieldMapping(CatalogEnum catalogType) {
        super(catalogType);
    }

    /**
     * Returns the held list, which is null until setMappingEntries is called.
     */
    public List<MappingEntry> getMappingEntries() {
        return mappingEntries;
    }

    public void setMappingEntries(List<MappingEntry> mappingEntries) {
        this.mappingEntries = mappingEntries;
    }
}
