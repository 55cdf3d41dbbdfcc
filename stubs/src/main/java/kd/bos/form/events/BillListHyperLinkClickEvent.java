// Stand-in for the host platform's hyperlink click event of a list row: the clicked field and the row.
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, DynamicObject rowData,
            ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex, rowData);
        this.currentRow = currentRow;
    }

    /** The clicked row (its primary key). */
    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
