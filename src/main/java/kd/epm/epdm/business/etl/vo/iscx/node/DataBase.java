/*
 * Base for nodes with an input and an output model reference. DataFlow.sort treats one node as
 * feeding another when its output equals the other node's input and is not "0".
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 有输入、输出模型的节点，"0"表示该侧无模型
 */
public abstract class DataBase extends Node {

    @JsonProperty("input")
    private String input;

    @JsonProperty("output")
    private String output;

    protected DataBase(CatalogEnum catalogType) {
        super(catalogType);
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }
}
