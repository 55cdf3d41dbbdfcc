// Stand-in for the host platform's tree list view: a list with a tree of nodes that filter its rows.
package kd.bos.list;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.TreeListModel;

public interface ITreeListView extends IListView {

    /** The tree's model: its root node, the focused node and the tree's own filters. */
    TreeListModel getTreeModel();

    /** The tree control ("treeview"). */
    TreeView getTreeView();
}
