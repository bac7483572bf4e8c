/*
 * Holds the configuration of a script query node in an ETL flow, which Jackson writes to JSON
 * under snake_case keys. On top of the DataBase fields it carries the script and its title, a
 * timestamp field name, free-form input and output model maps, and the web API dependencies.
 * Callers fill it through setters. Only the output model and the dependencies can be read back.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import kd.epm.epdm.business.etl.vo.iscx.field.WebapiDepends;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 脚本查询节点，可内联定义输入参数模型和输出结果模型
 */
public class ScriptQuery extends DataBase {

    @JsonProperty("script_title")
    private String scriptTitle;

    @JsonProperty("script")
    private String script;

    @JsonProperty("ts_field")
    private String tsField;

    /**
     * Stored as given and written as a nested JSON object; nothing here checks its keys or values.
     */
    @JsonProperty("input_param")
    private Map<String, Object> inputParam;

    @JsonProperty("output_result")
    private Map<String, Object> outputResult;

    @JsonProperty("webapi_depends")
    private List<WebapiDepends> webapiDepends;

    public ScriptQuery(CatalogEnum catalogType) {
        super(catalogType);
    }

    public void setScriptTitle(String scriptTitle) {
        this.scriptTitle = scriptTitle;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public void setTsField(String tsField) {
        this.tsField = tsField;
    }

    public void setInputParam(Map<String, Object> inputParam) {
        this.inputParam = inputParam;
    }

    public Map<String, Object> getOutputResult() {
        return outputResult;
    }

    public void setOutputResult(Map<String, Object> outputResult) {
        this.outputResult = outputResult;
    }

    public List<WebapiDepends> getWebapiDepends() {
        return webapiDepends;
    }

    public void setWebapiDepends(List<WebapiDepends> webapiDepends) {
        this.webapiDepends = webapiDepends;
    }
}
