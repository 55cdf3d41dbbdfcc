// Stand-in for the host platform's event before entry rows are deleted: the rows are still there and the delete may be cancelled.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforeDeleteRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int[] rowIndexs;
    private boolean cancel;

    /** The source is the entry key. */
    public BeforeDeleteRowEventArgs(Object source, int[] rowIndexs) {
        super(source);
        this.rowIndexs = rowIndexs;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
