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
import java.util.function.Consumer;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;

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
            if (columns.contains("name")) {
                selectedRow.setName(row.getString("name"));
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

    /** The list's column fields (the columns shown, the pk "id" left out). */
    public List<kd.bos.entity.datamodel.ListField> getListFields() {
        List<kd.bos.entity.datamodel.ListField> fields = new ArrayList<>();
        List<String> shown = columns;
        if (shown.isEmpty() && getView() instanceof HostFormView) {
            // before the first query: the columns the list metadata names
            shown = ((HostFormView) getView()).getMeta().getListColumns();
        }
        for (String column : shown) {
            if (!"id".equals(column)) {
                fields.add(new kd.bos.entity.datamodel.ListField(column));
            }
        }
        return fields;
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

    /** The selected rows and the focused row (the first selected). */
    public kd.bos.form.control.AbstractGrid.GridState getEntryState() {
        int[] rows = new int[selected.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = selected.get(i);
        }
        return new kd.bos.form.control.AbstractGrid.GridState(rows, rows.length == 0 ? -1 : rows[0]);
    }

    /** Every row of the current page, in the order shown. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection collection = new ListSelectedRowCollection();
        if (rows == null) {
            return collection;
        }
        for (int i = 0; i < rows.size(); i++) {
            ListSelectedRow row = new ListSelectedRow(rows.get(i).get("id"));
            row.setRowKey(i);
            collection.add(row);
        }
        return collection;
    }

    /** The primary key of the focused row: the first selected row, or null. */
    public Object getFocusRowPkId() {
        if (selected.isEmpty() || rows == null || selected.get(0) >= rows.size()) {
            return null;
        }
        return rows.get(selected.get(0)).get("id");
    }

    private final List<Consumer<BeforeCreateListColumnsArgs>> createListColumnsListeners = new ArrayList<>();
    private final List<Consumer<BeforeCreateListDataProviderArgs>> createListDataProviderListeners = new ArrayList<>();
    private final List<Consumer<SetFilterEvent>> setFilterListeners = new ArrayList<>();

    public void addCreateListColumnsListener(Consumer<BeforeCreateListColumnsArgs> listener) {
        createListColumnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(Consumer<BeforeCreateListDataProviderArgs> listener) {
        createListDataProviderListeners.add(listener);
    }

    public void addSetFilterListener(Consumer<SetFilterEvent> listener) {
        setFilterListeners.add(listener);
    }
}
