// Stand-in for the host platform's tree list filter event: the clicked node and the filters it adds to the list.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object nodeId;
    private final List<QFilter> filters = new ArrayList<>();
    private boolean cancel;

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    /** The filters the node adds to the list query (plug-ins add to this list). */
    public List<QFilter> getFilters() {
        return filters;
    }

    public void addQFilter(QFilter filter) {
        filters.add(filter);
    }

    /** Cancel: the host adds no default filter of its own for the node. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
