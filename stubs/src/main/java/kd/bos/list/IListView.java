// Stand-in for the host platform's list view interface: the rows the user selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    /** The selected rows of the list grid "billlistap". */
    default ListSelectedRowCollection getSelectedRows() {
        BillList list = getControl("billlistap");
        return list.getSelectedRows();
    }
}
