/*
 * Models the data flow inside an iscx request: connectors, per-node connector bindings, and nodes
 * keyed by name. Nodes are held as Object so that Jackson writes each one with its runtime type's
 * properties. Callers fill the nodes and then call sort, which replaces the map with a
 * LinkedHashMap in execution order, so the serialized JSON lists nodes in that order.
 */
package kd.epm.epdm.business.etl.vo.iscx;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.DataBase;

/**
 * 数据流：连接器与按节点类型名称存放的节点
 */
public class DataFlow extends Base {

    @JsonProperty("connector_items")
    private List<ConnectorItem> connectorItems;

    /**
     * 节点名称 -> {"$src"/"$tar": 连接器编码}
     */
    @JsonProperty("connector_setting")
    private Map<String, Map<String, String>> connectorSetting;

    /**
     * 节点名称 -> 节点，按节点的实际类型序列化
     */
    @JsonProperty("nodes")
    private Map<String, Object> nodes;

    public DataFlow(CatalogEnum catalogType) {
        super(catalogType);
    }

    public List<ConnectorItem> getConnectorItems() {
        return connectorItems;
    }

    public void setConnectorItems(List<ConnectorItem> connectorItems) {
        this.connectorItems = connectorItems;
    }

    public void setConnectorSetting(Map<String, Map<String, String>> connectorSetting) {
        this.connectorSetting = connectorSetting;
    }

    public Map<String, Object> getNodes() {
        return nodes;
    }

    public void setNodes(Map<String, Object> nodes) {
        this.nodes = nodes;
    }

    /**
     * 按执行顺序重排节点：先按step，同step时输出被其他节点作为输入的节点在前，再按名称。
     */
    public void sort() {
        // A null map is left as is, and an empty one becomes an empty LinkedHashMap.
        if (nodes == null) {
            return;
        }
        List<Map.Entry<String, Object>> rest = new ArrayList<>(nodes.entrySet());
        // Pre-orders by catalog step and then by name, so the findFirst below resolves ties to the
        // lowest step and then the lowest name.
        rest.sort(Comparator.comparingInt((Map.Entry<String, Object> e) -> step(e.getValue()))
                .thenComparing(Map.Entry::getKey));
        Map<String, Object> sorted = new LinkedHashMap<>(nodes.size());
        // Example: step-3 nodes W (input m, output n) and X (input q, output m) pre-sort as W, X.
        // W is skipped because X feeds it, so X is placed first and W second.
        while (!rest.isEmpty()) {
            // 取第一个不以其余节点（同step或更早）输出为输入的节点；成环时取第一个
            Map.Entry<String, Object> next = rest.stream()
                    .filter(e -> rest.stream().noneMatch(o -> o != e && step(o.getValue()) <= step(e.getValue())
                            && feeds(o.getValue(), e.getValue())))
                    .findFirst().orElse(rest.get(0));
            sorted.put(next.getKey(), next.getValue());
            rest.remove(next);
        }
        nodes = sorted;
    }

    private static int step(Object node) {
        // Entries that are not Base count as step 0 and are placed ahead of the later steps.
        return node instanceof Base ? ((Base) node).getCatalogType().getStep() : 0;
    }

    private static boolean feeds(Object from, Object to) {
        if (!(from instanceof DataBase) || !(to instanceof DataBase)) {
            return false;
        }
        String out = ((DataBase) from).getOutput();
        // "0" means no output model, so it never links two nodes, even when both sides hold "0".
        return out != null && !"0".equals(out) && Objects.equals(out, ((DataBase) to).getInput());
    }
}
