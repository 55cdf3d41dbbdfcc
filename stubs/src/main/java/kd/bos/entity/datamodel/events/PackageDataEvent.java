// Stand-in for the host platform's package-data event: one report row about to be shown.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObject rowData;
    private final int rowIndex;

    public PackageDataEvent(Object source, DynamicObject rowData, int rowIndex) {
        super(source);
        this.rowData = rowData;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
