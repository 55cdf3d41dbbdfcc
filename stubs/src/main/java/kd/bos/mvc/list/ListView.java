// Stand-in for the host platform's list view: the list of one entity, with its BillList "billlistap".
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.host.form.FormHost;
import kd.bos.host.form.FormMeta;
import kd.bos.host.form.HostFormView;
import kd.bos.list.ListShowParameter;

public class ListView extends AbstractListView implements kd.bos.list.ITreeListView {

    private final String billFormId;
    private TreeListModel treeModel;

    public ListView(FormHost host, FormShowParameter parameter, FormMeta meta, String pageId, HostFormView parent) {
        super(host, parameter, meta, pageId, parent);
        this.billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId()
            : meta.getEntity();
    }

    /** The list's model. */
    public kd.bos.entity.datamodel.IDataModel getListModel() {
        return getModel();
    }

    public String getBillFormId() {
        return billFormId;
    }

    private final java.util.List<kd.bos.orm.query.QFilter> commonFilters = new java.util.ArrayList<>();

    /** The conditions of the filter panel's last search (they filter the list's rows). */
    public java.util.List<kd.bos.orm.query.QFilter> getCommonFilters() {
        return commonFilters;
    }

    @Override
    protected String defaultControlType(String key) {
        if ("billlistap".equals(key)) {
            return "BillList";
        }
        if ("treeview".equals(key)) {
            return "TreeView";
        }
        return super.defaultControlType(key);
    }

    // ---- tree list ----

    @Override
    public TreeListModel getTreeModel() {
        if (treeModel == null) {
            treeModel = new TreeListModel();
        }
        return treeModel;
    }

    @Override
    public kd.bos.form.control.TreeView getTreeView() {
        kd.bos.form.control.Control control = getControl("treeview");
        return control instanceof kd.bos.form.control.TreeView ? (kd.bos.form.control.TreeView) control : null;
    }

    /** Host side: whether a tree list plug-in works on this list, or its entity's groups make its tree. */
    public boolean isTreeList() {
        if (getMeta().getGroupTree() != null) {
            return true;
        }
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                return true;
            }
        }
        return false;
    }

    /** Host side (open): the tree list plug-ins build the tree and its toolbar; a root set in the model is shown. */
    public void openTree(java.util.EventObject e) {
        if (!isTreeList()) {
            return;
        }
        fire(plugin -> {
            if (plugin instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                ((kd.bos.list.plugin.AbstractTreeListPlugin) plugin).initializeTree(e);
            }
        });
        fire(plugin -> {
            if (plugin instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                ((kd.bos.list.plugin.AbstractTreeListPlugin) plugin).initTreeToolbar(e);
            }
        });
        kd.bos.form.control.TreeView tree = getTreeView();
        String[] groupTree = getMeta().getGroupTree();
        if (groupTree != null && getTreeModel().getRoot() == null) {
            // the platform's own group tree: all groups under the standard root
            getTreeModel().setRoot(new kd.bos.entity.tree.TreeNode("", TreeListModel.DEFAULT_ROOT_ID, "全部"));
        }
        if (groupTree != null && tree != null && tree.getNodes().isEmpty() && getTreeModel().getRoot() != null) {
            // a group tree: the groups the tree's filters let through, below the root
            kd.bos.entity.tree.TreeNode root = getTreeModel().getRoot();
            for (kd.bos.dataentity.entity.DynamicObject group : kd.bos.servicehelper.QueryServiceHelper.query(
                    groupTree[0], "id,name", getTreeModel().getTreeFilter().toArray(new kd.bos.orm.query.QFilter[0]),
                    "number")) {
                root.addChild(new kd.bos.entity.tree.TreeNode(root.getId(), group.getString("id"), group.getString("name")));
            }
        }
        if (tree != null && tree.getNodes().isEmpty() && getTreeModel().getRoot() != null) {
            tree.addNode(getTreeModel().getRoot());
            tree.focusNode(getTreeModel().getRoot());
        }
    }

    /** Host side (list query): the filters of the focused tree node, from the plug-ins' buildTreeListFilter. */
    public java.util.List<kd.bos.orm.query.QFilter> treeNodeFilters() {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        if (!isTreeList()) {
            return filters;
        }
        String[] groupTree = getMeta().getGroupTree();
        if (groupTree != null) {
            // a group tree's filters choose its groups; a focused group (not the root) filters the list
            String nodeId = getTreeModel().getCurrentNodeId();
            if (nodeId != null && getTreeModel().getRoot() != null && !nodeId.equals(getTreeModel().getRoot().getId())) {
                filters.add(new kd.bos.orm.query.QFilter(groupTree[1], "=",
                    nodeId.matches("-?\\d{1,18}") ? (Object) Long.valueOf(nodeId) : nodeId));
            }
            return filters;
        }
        filters.addAll(getTreeModel().getTreeFilter());
        String nodeId = getTreeModel().getCurrentNodeId();
        if (nodeId == null) {
            return filters;
        }
        kd.bos.list.events.BuildTreeListFilterEvent e = new kd.bos.list.events.BuildTreeListFilterEvent(this, nodeId);
        fire(plugin -> {
            if (plugin instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                ((kd.bos.list.plugin.AbstractTreeListPlugin) plugin).buildTreeListFilter(e);
                kd.bos.orm.query.QFilter nodeFilter = ((kd.bos.list.plugin.AbstractTreeListPlugin) plugin).hostNodeClickFilter();
                if (nodeFilter != null) {
                    e.getFilters().add(nodeFilter);
                }
            }
        });
        filters.addAll(e.getFilters());
        return filters;
    }

    /** Host side: a node of the tree was clicked (after the plug-ins heard it): it becomes current and the list reloads. */
    public void treeNodeClicked(String nodeId) {
        if (!isTreeList() || isClosed()) {
            return;
        }
        getTreeModel().setCurrentNodeId(nodeId);
        getHost().refreshList(this);
    }
}
