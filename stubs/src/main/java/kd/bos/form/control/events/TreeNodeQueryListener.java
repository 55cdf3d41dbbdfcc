// Stand-in for the host platform's lazy tree loading listener: asked for a node's children when it is expanded.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent e);
}
