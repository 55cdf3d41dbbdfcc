// Stand-in for the host platform's tree node: id, parent id, text, children and custom data.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    /** A parent node starts with an empty child list, a leaf with none. */
    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this(parentid, id, text);
        if (isParent) {
            this.children = new ArrayList<>();
        }
    }

    /** A node carrying data (a leaf until children are added). */
    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text, false, data);
    }

    public TreeNode(String parentid, String id, String text, boolean isParent, Object data) {
        this(parentid, id, text, isParent);
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** The node with that id in this subtree, searching at most maxLevel levels below this node. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (maxLevel <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, maxLevel - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The node with that id in this subtree (any depth). */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    private boolean checkable = true;

    /** Whether the node shows a check box. */
    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    @Override
    public String toString() {
        return text + " [" + id + "]";
    }
}
