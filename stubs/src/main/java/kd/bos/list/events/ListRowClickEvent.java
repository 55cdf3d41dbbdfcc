// Stand-in for the host platform's list row click event: the rows clicked.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRowCollection rows;

    public ListRowClickEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.rows = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }
}
