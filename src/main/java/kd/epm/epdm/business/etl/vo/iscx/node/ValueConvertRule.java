/*
 * Shared base of value conversion rules such as ScriptRule and SqlRule, holding the source field,
 * target field and default value under snake_case JSON keys. Its constructor is protected, so only
 * subclasses create instances.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 值转换规则
 */
public abstract class ValueConvertRule extends DataBase {

    @JsonProperty("src_field")
    private String srcField;

    @JsonProperty("tar_field")
    private String tarField;

    @JsonProperty("def_value")
    private String defValue;

    protected ValueConvertRule(CatalogEnum catalogType) {
        super(catalogType);
    }

    public void setSrcField(String srcField) {
        this.srcField = srcField;
    }

    public void setTarField(String tarField) {
        this.tarField = tarField;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }
}
