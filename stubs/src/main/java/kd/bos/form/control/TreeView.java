// Stand-in for the host platform's tree control: records the nodes shown, the focused node and the expanded nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    /** The tree's state as the client reports it: the focused node. */
    public static class TreeState {

        private String focusNodeId;

        private Map<String, Object> focusNode;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
            if (focusNode != null && focusNodeId != null && !focusNodeId.equals(focusNode.get("id"))) {
                focusNode = null;
            }
        }

        /** The focused node as the client reports it ("id", "parentid", "text"), or null. */
        public Map<String, Object> getFocusNode() {
            if (focusNode == null && focusNodeId != null) {
                Map<String, Object> map = new HashMap<>(4);
                map.put("id", focusNodeId);
                return map;
            }
            return focusNode;
        }

        private String key;
        private final List<Map<String, Object>> checkedNodes = new ArrayList<>();

        /** The tree control's key. */
        public String getKey() {
            return key;
        }

        void setKey(String key) {
            this.key = key;
        }

        /** The checked (multi-selected) nodes ("id", "parentid", "text"). */
        public List<Map<String, Object>> getCheckedNodes() {
            return new ArrayList<>(checkedNodes);
        }

        /** The checked nodes, as the selected nodes of a multi-select tree. */
        public List<Map<String, Object>> getSelectedNodes() {
            return getCheckedNodes();
        }

        public List<String> getCheckedNodeIds() {
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> node : checkedNodes) {
                ids.add(String.valueOf(node.get("id")));
            }
            return ids;
        }

        /** The ids of the selected nodes (a list). */
        public Object getSelectedNodeId() {
            return getCheckedNodeIds();
        }

        void check(String id, String parentId, String text) {
            uncheck(id);
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", id);
            map.put("parentid", parentId == null ? "" : parentId);
            map.put("text", text);
            checkedNodes.add(map);
        }

        void uncheck(String id) {
            checkedNodes.removeIf(n -> String.valueOf(n.get("id")).equals(id));
        }

        void setFocusNode(String id, String parentId, String text) {
            this.focusNodeId = id;
            if (id == null) {
                this.focusNode = null;
                return;
            }
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", id);
            map.put("parentid", parentId);
            map.put("text", text);
            this.focusNode = map;
        }
    }

    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    public TreeState getTreeState() {
        treeState.setKey(getKey());
        return treeState;
    }

    /** The model of the tree's form. */
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return getView() == null ? null : getView().getModel();
    }

    public void uncheckNode(String nodeId) {
        treeState.uncheck(nodeId);
    }

    /** Unchecks these nodes. */
    public void uncheckNodes(List<String> nodeIds) {
        if (nodeIds == null) {
            return;
        }
        for (String id : nodeIds) {
            treeState.uncheck(id);
        }
    }

    /** Replaces the shown node of that id (text, data; its children are kept when it brings none). */
    public void updateNode(TreeNode node) {
        if (node == null) {
            return;
        }
        TreeNode shown = find(node.getId());
        if (shown == null) {
            return;
        }
        shown.setText(node.getText());
        shown.setData(node.getData());
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            shown.setChildren(node.getChildren());
        }
    }

    public void deleteNode(String nodeId) {
        deleteNodes(java.util.Collections.singletonList(nodeId));
    }

    /** Removes the nodes (with their children) from the tree. */
    public void deleteNodes(List<String> nodeIds) {
        if (nodeIds == null) {
            return;
        }
        for (String id : nodeIds) {
            nodes.removeIf(n -> id.equals(n.getId()));
            for (TreeNode root : nodes) {
                removeChild(root, id);
            }
            treeState.uncheck(id);
        }
    }

    private static void removeChild(TreeNode parent, String id) {
        if (parent.getChildren() == null) {
            return;
        }
        parent.getChildren().removeIf(c -> id.equals(c.getId()));
        for (TreeNode child : parent.getChildren()) {
            removeChild(child, id);
        }
    }

    /**
     * Checks these nodes (ids or nodes) and unchecks the others: the user on the host side, or a
     * plug-in checking the nodes it has just added.
     */
    public void checkNodes(List<?> nodeIds) {
        for (String id : treeState.getCheckedNodeIds()) {
            treeState.uncheck(id);
        }
        for (Object item : nodeIds) {
            String id = item instanceof TreeNode ? ((TreeNode) item).getId() : String.valueOf(item);
            TreeNode node = find(id);
            treeState.check(id, node == null ? null : node.getParentid(), node == null ? null : node.getText());
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** Adds the node under its parent (parentid) when the tree shows that node, else as a root. */
    public void addNode(TreeNode node) {
        TreeNode parent = node == null || node.getParentid() == null || node.getParentid().isEmpty() ? null
            : find(node.getParentid());
        if (parent == null || parent == node) {
            replace(node);
            return;
        }
        if (parent.getChildren() == null) {
            parent.setChildren(new ArrayList<>());
        }
        parent.getChildren().removeIf(c -> c.getId() != null && c.getId().equals(node.getId()));
        parent.getChildren().add(node);
    }

    /** Children added under their parent node (lazy loading); nodes without a known parent become roots. */
    public void addNodes(List<TreeNode> list) {
        if (list == null) {
            return;
        }
        for (TreeNode node : list) {
            TreeNode parent = find(node.getParentid());
            if (parent == null) {
                replace(node);
                continue;
            }
            if (parent.getChildren() == null) {
                parent.setChildren(new ArrayList<>());
            }
            parent.getChildren().removeIf(c -> c.getId() != null && c.getId().equals(node.getId()));
            parent.getChildren().add(node);
        }
    }

    private void replace(TreeNode node) {
        nodes.removeIf(n -> n.getId() != null && n.getId().equals(node.getId()));
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node == null ? null : node.getId());
        if (node != null) {
            TreeNode shown = find(node.getId());
            treeState.setFocusNode(node.getId(), node.getParentid() != null ? node.getParentid()
                    : shown == null ? null : shown.getParentid(), node.getText() != null ? node.getText()
                    : shown == null ? null : shown.getText());
        }
    }

    /** The plug-in clicks a node itself: it gets the focus and the click listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = find(nodeId);
        treeState.setFocusNode(nodeId, parentId, node == null ? null : node.getText());
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(evt);
        }
        afterClick(nodeId);
    }

    /** A tree list reloads its rows for the clicked node. */
    private void afterClick(String nodeId) {
        if (getView() instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) getView()).treeNodeClicked(nodeId);
        }
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    // ---- host side ----

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode find(String nodeId) {
        for (TreeNode root : nodes) {
            TreeNode found = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user clicks a node: it gets the focus and the click listeners hear it. */
    public void clickNode(String nodeId) {
        TreeNode node = find(nodeId);
        treeState.setFocusNode(nodeId, node == null ? null : node.getParentid(), node == null ? null : node.getText());
        TreeNodeEvent evt = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(evt);
        }
        afterClick(nodeId);
    }

    /** The user expands a node: the lazy-loading listeners add its children. */
    public void expandNode(String nodeId) {
        TreeNode node = find(nodeId);
        expanded.add(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
            listener.queryTreeNodeChildren(evt);
        }
    }

    @Override
    public String describeState() {
        StringBuilder sb = new StringBuilder();
        sb.append("focus ").append(treeState.getFocusNodeId());
        for (TreeNode root : nodes) {
            describe(sb, root, 1);
        }
        return sb.toString();
    }

    private void describe(StringBuilder sb, TreeNode node, int depth) {
        sb.append("\n");
        for (int i = 0; i < depth; i++) {
            sb.append("    ");
        }
        sb.append(node.getText()).append(" [").append(node.getId()).append("]");
        if (node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            describe(sb, child, depth + 1);
        }
    }
}
