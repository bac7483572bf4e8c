// Stand-in for the base-services module's design of an integrated model (flow of nodes and edges), as the designer saves it.
package kd.epm.epbs.common.integratedmode;

import java.util.ArrayList;
import java.util.List;

public class UiData {
    private String number;
    private String name;
    private String modelId;
    private String domainId;
    private String bizModelId;
    private String app;
    private Mode mode;
    private String ruleId;
    private List<FlowNodeSerialize> flowNodes = new ArrayList<>();
    private List<FlowEdge> flowEdges = new ArrayList<>();

    /** Whether the model is stored as a table or combined at query time. */
    public enum Mode { }

    /** An edge from the source node to the target node. */
    public static class FlowEdge {
        private String source;
        private String target;

        public String getSource() { return source; }

        public void setSource(String source) { this.source = source; }

        public String getTarget() { return target; }

        public void setTarget(String target) { this.target = target; }
    }

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getModelId() { return modelId; }

    public void setModelId(String modelId) { this.modelId = modelId; }

    public String getDomainId() { return domainId; }

    public void setDomainId(String domainId) { this.domainId = domainId; }

    public String getBizModelId() { return bizModelId; }

    public void setBizModelId(String bizModelId) { this.bizModelId = bizModelId; }

    public String getApp() { return app; }

    public void setApp(String app) { this.app = app; }

    public Mode getMode() { return mode; }

    public void setMode(Mode mode) { this.mode = mode; }

    public String getRuleId() { return ruleId; }

    public void setRuleId(String ruleId) { this.ruleId = ruleId; }

    public List<FlowNodeSerialize> getFlowNodes() { return flowNodes; }

    public void setFlowNodes(List<FlowNodeSerialize> flowNodes) { this.flowNodes = flowNodes; }

    public List<FlowEdge> getFlowEdges() { return flowEdges; }

    public void setFlowEdges(List<FlowEdge> flowEdges) { this.flowEdges = flowEdges; }
}
