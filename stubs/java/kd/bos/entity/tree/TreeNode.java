// Stand-in for the platform's tree node.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private String longNumber;
    private String type;
    private List<TreeNode> children;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getParentid() { return parentid; }

    public String getId() { return id; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public Object getData() { return data; }

    public String getLongNumber() { return longNumber; }

    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    /** The child nodes, null while there are none. */
    public List<TreeNode> getChildren() { return children; }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Calls the action on this node and its descendants, down to the given depth (1 = this node only). */
    public void iterate(int depth, Consumer<TreeNode> action) {
        if (depth <= 0) {
            return;
        }
        action.accept(this);
        if (children != null) {
            for (TreeNode child : children) {
                child.iterate(depth - 1, action);
            }
        }
    }
}
