// Stand-in for the host platform's tree list plug-in base class: the tree events of a list with a tree.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    /** The tree list view this plug-in works on (null when the form is not a tree list). */
    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        this.treeListView = view instanceof ITreeListView ? (ITreeListView) view : null;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public TreeListModel getTreeModel() {
        return treeListView == null ? null : treeListView.getTreeModel();
    }

    /** Listens to the clicks of the tree control "treeview". */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = treeListView == null ? null : treeListView.getTreeView();
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
    }

    /** The tree list builds its tree (root node in the tree model). */
    public void initializeTree(EventObject e) {
    }

    /** The tree is about to build the nodes below a node. */
    public void beforeBuildTreeNode(kd.bos.form.events.BeforeBuildTreeNodeEvent e) {
    }

    /** The tree's toolbar (new, edit, delete buttons) is set up. */
    public void initTreeToolbar(EventObject e) {
    }

    /** A tree node was clicked; the host then rebuilds the node's list filter and reloads the list. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }

    /** The filters the focused node adds to the list. */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** The list filter of the clicked node a plug-in gives (null: none); the host adds it to the list's query. */
    protected QFilter nodeClickFilter() {
        return null;
    }

    /** Host side: the plug-in's {@link #nodeClickFilter()}. */
    public final QFilter hostNodeClickFilter() {
        return nodeClickFilter();
    }
}
