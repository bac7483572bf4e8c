// Stand-in for the platform's tree control: keeps the nodes and settings it was given.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();
    private boolean rootVisible = true;
    private boolean multi;

    public TreeView(String key) { super(key); }

    public void addNode(TreeNode node) { nodes.add(node); }

    public void deleteAllNodes() { nodes.clear(); }

    public List<TreeNode> getNodes() { return nodes; }

    public void expand(String nodeId) { expanded.add(nodeId); }

    public TreeState getTreeState() { return treeState; }

    public void setRootVisible(boolean rootVisible) { this.rootVisible = rootVisible; }

    public void setMulti(boolean multi) { this.multi = multi; }
}
