// Stand-in for the host platform's tree list model: the tree's root node, the current node and the tree's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel {

    /** The id the host gives the root node of a tree list until a plug-in sets its own root. */
    public static final String DEFAULT_ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private TreeNode root = new TreeNode("", DEFAULT_ROOT_ID, "全部", true);
    private String currentNodeId = DEFAULT_ROOT_ID;
    private List<QFilter> treeFilter = new ArrayList<>();

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public String getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId == null ? null : currentNodeId.toString();
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public void setTreeFilter(List<QFilter> treeFilter) {
        this.treeFilter = treeFilter == null ? new ArrayList<>() : treeFilter;
    }
}
