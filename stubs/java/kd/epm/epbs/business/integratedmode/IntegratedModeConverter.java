// Stand-in for the base-services converter of an integrated model's flow: output node and output field names.
package kd.epm.epbs.business.integratedmode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;

public class IntegratedModeConverter {

    /** The only node, else the first node that is an edge's target and no edge's source; null when none. */
    public static FlowNodeSerialize getLastNode(UiData data) {
        List<FlowNodeSerialize> nodes = data.getFlowNodes();
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }
        if (nodes.size() == 1) {
            return nodes.get(0);
        }
        List<String> sources = data.getFlowEdges().stream().map(UiData.FlowEdge::getSource).collect(Collectors.toList());
        List<String> targets = data.getFlowEdges().stream().map(UiData.FlowEdge::getTarget).collect(Collectors.toList());
        return nodes.stream().filter(n -> targets.contains(n.getId()) && !sources.contains(n.getId())).findFirst().orElse(null);
    }

    /** The output name the renames give the field (by its unique name), else name. */
    public static String getRenameMapOutputNumber(TableField field, String name, Map<String, String> renames) {
        return renames == null ? name : renames.getOrDefault(IntegratedModeUtils.getFieldUniqueName(field), name);
    }
}
