// Stand-in for the host platform's event before a tree list builds the nodes below a node.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;

public class BeforeBuildTreeNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final TreeNode node;
    private boolean cancel;

    /** node: the node whose children are about to be built. */
    public BeforeBuildTreeNodeEvent(Object source, TreeNode node) {
        super(source);
        this.node = node;
    }

    public TreeNode getNode() {
        return node;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
