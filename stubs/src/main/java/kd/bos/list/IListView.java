// Stand-in for the host platform's list view interface: the rows the user selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    /** The selected rows of the list grid "billlistap". */
    default ListSelectedRowCollection getSelectedRows() {
        BillList list = getControl("billlistap");
        return list.getSelectedRows();
    }

    /** The focused row of the list: the first selected one, or null when none is selected. */
    default ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }
}
