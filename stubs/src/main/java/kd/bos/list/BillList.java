// Stand-in for the host platform's list grid: the rows shown and the rows the user selected.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.form.HostFormView;

public class BillList extends Control {

    private DynamicObjectCollection rows;
    private List<String> columns = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection collection = new ListSelectedRowCollection();
        for (Integer index : selected) {
            if (rows == null || index >= rows.size()) {
                continue;
            }
            DynamicObject row = rows.get(index);
            ListSelectedRow selectedRow = new ListSelectedRow(row.get("id"));
            selectedRow.setRowKey(index);
            if (columns.contains("number")) {
                selectedRow.setNumber(row.getString("number"));
            }
            collection.add(selectedRow);
        }
        return collection;
    }

    public void clearSelection() {
        selected.clear();
    }

    /** Queries the list again with the current filters. */
    public void refresh() {
        ((HostFormView) getView()).getHost().refreshList((HostFormView) getView());
    }

    /** Host side: the rows shown (after beforePackageData) and their columns. */
    public void setRows(DynamicObjectCollection rows, List<String> columns) {
        this.rows = rows;
        this.columns = new ArrayList<>(columns);
        selected.removeIf(i -> i >= rows.size());
    }

    /** Host side: the rows shown. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** Host side: the columns shown. */
    public List<String> getColumns() {
        return columns;
    }

    /** Host side: the selected row indexes. */
    public List<Integer> getSelectedIndexes() {
        return selected;
    }

    @Override
    public String describeState() {
        return selected.isEmpty() ? "" : "selected rows " + selected;
    }

    /** The primary key of the focused row: the first selected row, or null. */
    public Object getFocusRowPkId() {
        if (selected.isEmpty() || rows == null || selected.get(0) >= rows.size()) {
            return null;
        }
        return rows.get(selected.get(0)).get("id");
    }
}
