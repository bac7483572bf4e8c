/*
 * Script mapping node, a DataBase that carries the script text, its title and a timeout, all
 * written to JSON as given.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 脚本映射节点（全量脚本）
 */
public class ScriptMapping extends DataBase {

    /**
     * 超时秒数
     */
    @JsonProperty("timeout")
    private int timeout;

    @JsonProperty("script_title")
    private String scriptTitle;

    @JsonProperty("script")
    private String script;

    public ScriptMapping(CatalogEnum catalogType) {
        super(catalogType);
    }

    /**
     * A primitive, so an unset timeout holds 0.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setScriptTitle(String scriptTitle) {
        this.scriptTitle = scriptTitle;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
