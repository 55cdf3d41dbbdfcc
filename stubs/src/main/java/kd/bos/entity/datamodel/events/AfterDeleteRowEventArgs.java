// Stand-in for the host platform's event after entry rows are deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterDeleteRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int[] rowIndexs;

    /** The source is the entry key. */
    public AfterDeleteRowEventArgs(Object source, int[] rowIndexs) {
        super(source);
        this.rowIndexs = rowIndexs;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
