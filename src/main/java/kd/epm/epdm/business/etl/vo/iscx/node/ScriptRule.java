/*
 * A value conversion rule whose conversion is script text with a title. It adds these to
 * ValueConvertRule's source, target and default fields, and Jackson writes them as script and
 * script_title.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 脚本转换规则
 */
public class ScriptRule extends ValueConvertRule {

    @JsonProperty("script")
    private String script;

    @JsonProperty("script_title")
    private String scriptTitle;

    public ScriptRule(CatalogEnum catalogType) {
        super(catalogType);
    }

    public void setScript(String script) {
        this.script = script;
    }

    public void setScriptTitle(String scriptTitle) {
        this.scriptTitle = scriptTitle;
    }
}
