// Stand-in for the host platform's event before a list creates its columns: plug-ins add or change columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<IListColumn> listColumns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
