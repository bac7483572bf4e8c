// Stand-in for the base-services module's tree builder: reads the context's entity rows and links them by parent.
package kd.epm.epbs.common.tree;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractTreeBuilder {
    protected final DynamicTreeContext context;
    private TreeNode root;

    protected AbstractTreeBuilder(DynamicTreeContext context) {
        this.context = context;
    }

    /** The first row whose parent is not among the rows, with the other rows below it; null without rows. */
    public TreeNode getRoot() {
        if (root == null) {
            Map<String, TreeNode> nodes = new LinkedHashMap<>();
            for (DynamicObject row : QueryServiceHelper.query(context.getEntity(), context.getSelectFields(),
                    context.getqFilters(), context.getOrderby())) {
                TreeNode node = createNode(row);
                nodes.put(node.getId(), node);
            }
            for (TreeNode node : nodes.values()) {
                TreeNode parent = nodes.get(node.getParentid());
                if (parent != null) {
                    parent.addChild(node);
                } else if (root == null) {
                    root = node;
                }
            }
        }
        return root;
    }

    /** The node of a row: id, parent id and name; subclasses may add more. */
    protected TreeNode createNode(DynamicObject row) {
        return new TreeNode(String.valueOf(row.get("parent")), String.valueOf(row.get("id")), row.getString("name"), row);
    }
}
